/*
 * Suspend function object that returns the whitened logo, turning any exception thrown while
 * whitening into null.
 */
package az.noqta.desktop.sections.marketing

import kotlinx.coroutines.CoroutineScope

internal class LoyaltyScreenLoyaltyScreenClosure3x1x1(
    private val logo: PreparedLogo,
) : suspend (CoroutineScope) -> PreparedLogo? {
    override suspend fun invoke(scope: CoroutineScope): PreparedLogo? =
        runCatching { logo.whitened() }.getOrNull()
}

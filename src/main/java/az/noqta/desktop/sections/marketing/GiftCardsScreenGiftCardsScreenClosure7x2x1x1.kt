/*
 * Voids one card from a coroutine by posting its id, then shows a toast and reloads on success, or
 * shows the error message as a toast.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Voids an issued card via panel/giftcard-void {id}, then reloads the list.
 */
internal class GiftCardsScreenGiftCardsScreenClosure7x2x1x1(
    private val c: Gift,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/giftcard-void", mapOf("id" to c.id))) {
            is ApiResult.Ok -> {
                Toast.show(wt("gc_void"))
                // Reload runs only after a successful void, so a failed request leaves the list as
                // it was.
                reload()
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

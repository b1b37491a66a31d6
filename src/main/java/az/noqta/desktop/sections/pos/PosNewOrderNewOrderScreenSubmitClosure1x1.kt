/*
 * Coroutine body that passes banquet b to Banquets.printKitchen, resolving each key's department
 * by its string form in depOf.
 */
package az.noqta.desktop.sections.pos

import kotlinx.coroutines.CoroutineScope

internal class PosNewOrderNewOrderScreenSubmitClosure1x1(
    private val b: Banquet,
    private val depOf: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        Banquets.printKitchen(b, { s -> depOf[s.toString()] })
    }
}

package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.sections.pos.Banquet
import az.noqta.desktop.sections.pos.Banquets
import kotlinx.coroutines.CoroutineScope

/** Print the kitchen ticket for a saved banquet; the department of each
 *  id is looked up in [depOf] by its string form. */
internal class OrderScreenOrderScreenSaveBanquetClosure1x1(
    private val banquet: Banquet,
    private val depOf: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused; printing runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Ids are keyed by their string form, so an id missing from depOf yields null rather than
        // failing.
        Banquets.printKitchen(banquet, { depOf[it.toString()] })
    }
}

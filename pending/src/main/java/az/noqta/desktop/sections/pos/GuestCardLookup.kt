package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

/**
 * A null lookup leaves the pending card as it was and shows no toast.
 */
class GuestCardLookup(private val bid: Int, private val code: String, private val pendingCard: MutableState<Pair<String, String>?>) {
    suspend fun execute() {
        lookupGuestCard(bid, code)?.let {
            pendingCard.value = it
            Toast.show(tr("scan_card_after_send", it.second))
        }
    }
}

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

/**
 * The guest card with serial [code] as (serial, name to show); an unknown card is refused with the
 * server's message and gives null.
 */
internal suspend fun lookupGuestCard(bid: Int, code: String): Pair<String, String>? =
    when (val r = az.noqta.desktop.core.Api.post("panel/loyalty-guest-lookup", mapOf("branch_id" to bid, "serial" to code))) {
        is az.noqta.desktop.core.ApiResult.Ok -> az.noqta.desktop.core.obj(r.result).let { g ->
            val serial = az.noqta.desktop.core.s(g, "serial").ifBlank { code }
            serial to az.noqta.desktop.core.s(g, "name").ifBlank { serial }
        }
        is az.noqta.desktop.core.ApiResult.Err -> { Toast.show(r.message.ifBlank { tr("card_not_found") }); null }
    }

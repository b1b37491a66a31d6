/*
 * Renders the accounts screen body in one scrolling container and reads shared MutableState
 * holders, so finding a guest, topping up, setting a limit or opening a statement elsewhere
 * recomposes it. The summary tiles come from the object d and from the size of the guest list. The
 * found-guest card and the full list get the same permission flags and selection states.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.d
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Content body of the accounts screen: summary tiles, the find error
 * notice, the found guest card and the guest list.
 */
internal class AccountsScreenContent(
    private val d: JsonObject?,
    private val guests: List<AccGuest>,
    private val findError: MutableState<String?>,
    private val found: MutableState<AccGuest?>,
    private val canTopup: Boolean,
    private val canLimit: Boolean,
    private val topup: MutableState<AccGuest?>,
    private val limitOf: MutableState<AccGuest?>,
    private val statementOf: MutableState<AccGuest?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(data: JsonElement) {
        DScroll {
            // d must be non-null here, because d!! throws on null; after that check d is
            // smart-cast for the next tile.
            MktTiles(listOf(
                Triple(wt("ac_t_debt"), Mkt.money(d!!.d("debt")), Icons.Outlined.ErrorOutline),
                Triple(wt("ac_t_held"), Mkt.money(d.d("held")), Icons.Outlined.Payments),
                Triple(wt("ac_t_count"), guests.size.toString(), Icons.Outlined.Group),
            ))
            // The value is read into a local so the null check can smart-cast it; a null value
            // shows no notice.
            val fe = findError.value
            if (fe != null) { DNotice(fe, false) }
            // The found card is shown only while a guest is set.
            found.value?.let { fg ->
                MktCard { AccountsMktCardContent(canTopup, fg, canLimit, topup, limitOf, statementOf) }
            }
            MktCard(content = AccountsScreenAccountsScreenClosure3x1x1x3(guests, canTopup, canLimit, topup, limitOf, statementOf))
        }
    }
}

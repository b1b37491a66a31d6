/*
 * Renders the gift-card screen's scrolling content from the loaded data object and the caller's
 * state: five money tiles from its totals, a share box for the card issued last when there is one,
 * then the card list. The MutableState fields are shared references, so a write here, such as
 * closing the share box, reaches the owning screen and triggers recomposition.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Scrollable body of GiftCardsScreen: totals tiles, the just-issued card's share box and the card list.
internal class GiftCardsScreenGiftCardsScreenClosure3x1(
    private val data: JsonObject?,
    private val justIssued: MutableState<Gift?>,
    private val cards: List<Gift>,
    private val canVoid: Boolean,
    private val historyOf: MutableState<Gift?>,
    private val voiding: MutableState<Gift?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(it: JsonElement) {
        DScroll {
            // data must be non-null by the time this runs, or the !! throws a
            // NullPointerException.
            val t = o(data!!, "totals")
            // Tile order is fixed as sold, free, redeemed, owed and expired. Each tile pairs a
            // localized label with a formatted amount and an icon.
            MktTiles(
                listOf(
                    Triple(wt("gc_t_sold"), Mkt.money(d(t, "sold")), Icons.Outlined.Payments),
                    Triple(wt("gc_t_free"), Mkt.money(d(t, "free")), Icons.Outlined.CardGiftcard),
                    Triple(wt("gc_t_redeemed"), Mkt.money(d(t, "redeemed")), Icons.Outlined.CheckCircle),
                    Triple(wt("gc_t_owed"), Mkt.money(d(t, "owed")), Icons.Outlined.HourglassEmpty),
                    Triple(wt("gc_t_expired"), Mkt.money(d(t, "expired")), Icons.Outlined.LocalFireDepartment),
                ),
            )
            // The box shows only while justIssued holds a card, and closing it sets the state back
            // to null.
            justIssued.value?.let { g ->
                ShareBox(g, onClose = { justIssued.value = null })
            }
            // historyOf and voiding pass through unchanged, so the list and the owning screen
            // share the same state objects.
            MktCard(content = GiftCardsScreenGiftCardsScreenClosure3x1x1x2(cards, canVoid, historyOf, voiding))
        }
    }
}

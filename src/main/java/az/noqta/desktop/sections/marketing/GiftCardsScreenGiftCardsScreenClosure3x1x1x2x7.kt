/*
 * Draws one gift card's row of icon actions: opening hands the card's url to Mkt.open, while
 * history and void only store the card in caller-owned MutableState holders given to the
 * constructor, leaving the follow-up to whatever reads them.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ

/** Action row for a gift card: open, show history, and void when allowed and the card is active. */
internal class GiftCardsScreenGiftCardsScreenClosure3x1x1x2x7(
    private val canVoid: Boolean,
    private val historyOf: MutableState<Gift?>,
    private val voiding: MutableState<Gift?>,
) : ComposableBridge1(), @Composable (Gift) -> Unit {
    @Composable
    override fun invoke(c: Gift) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            MktIcon(Icons.AutoMirrored.Outlined.OpenInNew, wt("gc_open")) {
                Mkt.open(c.url)
            }
            // Writing the state makes any composable that reads historyOf recompose with this
            // card.
            MktIcon(Icons.Outlined.History, wt("gc_history")) { historyOf.value = c }
            // The match is exact and case-sensitive, so a status of "Active" or "voided" hides the
            // void button even when canVoid is true.
            if (canVoid && c.status == "active") MktIcon(Icons.Outlined.Block, wt("gc_void_btn"), NQ.red) { voiding.value = c }
        }
    }
}

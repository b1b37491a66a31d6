/*
 * Shows the gift-card section of a column: a heading, then a hint when there are no cards or a
 * table of them. The code never voids a card or shows its history itself. A row click or the
 * history menu entry puts the card into historyOf, and the void entry puts it into voiding;
 * whoever owns those states reacts to them. Each card's menu is built when it is asked for, using
 * canVoid and the card's status.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.rememberComposableLambda
import az.noqta.desktop.core.wt

/**
 * Both MutableState fields belong to the caller, and this class only writes to them. The class is
 * itself the composable content lambda for a ColumnScope.
 */
internal class GiftCardsScreenGiftCardsScreenClosure3x1x1x2(private val cards: List<Gift>, private val canVoid: Boolean, private val historyOf: MutableState<Gift?>, private val voiding: MutableState<Gift?>) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope
    ) {
        MktH(wt("gc_list_title"))
        // An empty list shows only the hint, so none of the remembered lambdas below are created
        // in that case.
        if (cards.isEmpty()) {
            MktHint(wt("gc_none"))
        } else {
            // These remember calls have no keys, so each lambda is made once at this call site and
            // the same instance is reused on later recompositions.
            val codeKey = remember{ { c: Gift -> c.code } }
            val nomKey = remember{ { c: Gift -> c.nominal } }
            val balKey = remember{ { c: Gift -> c.balance } }
            val statusKey = remember{ { c: Gift -> c.status } }
            val expKey = remember{ { c: Gift -> c.expires } }
            val createdKey = remember{ { c: Gift -> c.created } }
            // Clicking a row has the same effect as the history menu entry: both set historyOf to
            // that card.
            val onRow = remember{ { c: Gift -> historyOf.value = c } }
            // Keyed on canVoid, so a new menu builder is made only when that flag changes. For
            // example, canVoid true with status "active" gives six entries, while any other status
            // or canVoid false gives five.
            val menuFor =
                remember(canVoid) {
                    { c: Gift ->
                        buildList {
                            add(menuItem(wt("gc_open")) { Mkt.open(c.url) })
                            add(
                                menuItem(wt("gc_copy")) { Mkt.copy(c.url) }
                            )
                            add(
                                menuItem("WhatsApp") { giftWhatsapp(c) }
                            )
                            // The print entry opens the same url as the open entry.
                            add(
                                menuItem(wt("gc_print")) { Mkt.open(c.url) }
                            )
                            add(
                                menuItem(wt("gc_history")) { historyOf.value = c }
                            )
                            // Voiding is offered only to permitted users and only for active cards
                            if (canVoid && (c.status == "active")) {
                                // The void entry only records the card in voiding, leaving the
                                // caller to act on it.
                                add(
                                    menuItem(wt("gc_void_btn")) { voiding.value = c }
                                )
                            }
                        }
                    }
                }
            // This list is built again on each recomposition. The recipient column and the
            // blank-titled last column pass null where the other columns pass a key lambda. The
            // last column draws its cells through a nested closure that gets the same flag and
            // states.
            val columns =
                listOf<MktCol<Gift>>(
                    MktCol<Gift>(wt("gc_code"), 1.2f, false, codeKey, { g: Gift -> BasicText(g.code) }),
                    MktCol<Gift>(
                        wt("gc_nominal"),
                        0.8f,
                        true,
                        nomKey,
                        { g: Gift -> BasicText(g.nominal.toString()) }
                    ),
                    MktCol<Gift>(
                        wt("gc_balance"),
                        0.8f,
                        true,
                        balKey,
                        { g: Gift -> BasicText(g.balance.toString()) }
                    ),
                    MktCol<Gift>(
                        wt("gc_status"),
                        0.9f,
                        false,
                        statusKey,
                        { g: Gift -> BasicText(g.status) }
                    ),
                    MktCol<Gift>(
                        wt("gc_valid_until"),
                        0.9f,
                        false,
                        expKey,
                        { g: Gift -> BasicText(g.expires) }
                    ),
                    MktCol<Gift>(
                        wt("gc_recipient"), 1.5f, false, null, { g: Gift -> BasicText(g.recipient.orEmpty()) }
                    ),
                    MktCol<Gift>(
                        wt("gc_sold"),
                        1.5f,
                        false,
                        createdKey,
                        { g: Gift -> BasicText(g.created) }
                    ),
                    MktCol<Gift>(
                        "",
                        0.9f,
                        true,
                        null,
                        GiftCardsScreenGiftCardsScreenClosure3x1x1x2x7(
                            canVoid,
                            historyOf,
                            voiding
                        )
                    )
                )
            // The table gets the cards, the columns, the row-click handler and the menu builder.
            MktTable(cards, columns, -1, false, onRow, menuFor)
        }
    }
}

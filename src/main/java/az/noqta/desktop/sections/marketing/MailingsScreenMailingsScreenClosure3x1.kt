/*
 * Lays out the mailings dashboard for one stats object: a row of three summary tiles, a card
 * holding the send form, and a card with the campaign history. The form's mutable states are kept
 * here only to be handed on to the send-form closure, so edits made there change the same state
 * the caller owns. The history table reads the constructor's history list, while the sent tile
 * sums the stats object's own history array, so the two can differ.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll
import com.google.gson.JsonObject

internal class MailingsScreenMailingsScreenClosure3x1(
    private val channel: MutableState<String>, private val segment: MutableState<String>,
    private val subject: MutableState<String>, private val text: MutableState<String>,
    private val sending: MutableState<Boolean>, private val confirm: MutableState<Boolean>,
    private val history: List<JsonObject>,
) : ComposableBridge1(), @Composable (JsonObject) -> Unit {
    @Composable
    override fun invoke(stats: JsonObject) {
        DScroll {
            // Each tile is a label, value and icon triple; with consent 40 and total 100 the first
            // tile reads 40 / 100.
            MktTiles(
                listOf(
                    Triple(wt("cmp_t_consent"), "${i(stats,"consent")} / ${i(stats,"total")}", Icons.Outlined.Verified),
                    Triple(wt("cmp_t_audience"), "${i(stats,"audience")}", Icons.Outlined.Groups),
                    // The sent total is summed over the stats' own history entries
                    Triple(wt("cmp_t_sent"), os(stats, "history").sumOf { i(it,"sent") }.toString(), Icons.AutoMirrored.Outlined.Send),
                )
            )
            // A send form is built for the current stats and invoked with this card's receiver, so
            // it draws inside this card.
            MktCard { MailingsScreenMailingsScreenClosure3x1x1x2(stats, channel, segment, subject, text, sending, confirm)(this) }

            MktCard {
                MktH(wt("cmp_history"))
                // An empty history list shows a hint instead of an empty table; otherwise the
                // float after each column label sets that column's width weight, and the sent
                // column shows sent over audience, for example 37/50.
                if (history.isEmpty()) MktHint(wt("cmp_none"))
                else MktTable(
                    history,
                    listOf(
                        MktCol(wt("cmp_c_time"), 1f) { it.s("at") },
                        MktCol(wt("cmp_c_channel"), 0.6f) { it.s("channel") },
                        MktCol(wt("cmp_segment"), 1.1f) { it.s("segment") },
                        MktCol(wt("cmp_c_text"), 2.6f) { it.s("body") },
                        MktCol(wt("cmp_c_sent"), 0.9f, true) { "${i(it,"sent")}/${i(it,"audience")}" },
                        MktCol(wt("cmp_c_by"), 1f) { it.s("by") },
                    ),
                )
            }
        }
    }
}

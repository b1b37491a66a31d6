/*
 * Renders the body of a shifts card by branching on the loading state of a shift list. While
 * loading, it shows a small centred spinner. On failure, it shows the failure message in red. Once
 * loaded, it shows an empty hint or a five-column table, and the table's cell lambda picks what to
 * draw by column index. The delete button does not remove anything itself: it stores the row in
 * the shared confirmShift state, and whatever reads that state decides what happens next.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Body of the shifts card: spinner while loading, error text, empty hint or the shifts table.
internal class TimesheetScreenTimesheetScreenClosure5x1x2(
    private val shifts: Loadable<JsonElement>,
    private val confirmShift: MutableState<JsonObject?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(finCard: ColumnScope) {
        val it = shifts
        when (it) {
            is Loadable.Loading -> {
                // The full-width box with padding centres the 22 dp spinner, so the card keeps
                // some height while data arrives.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = NQ.TealDark,
                        strokeWidth = 2.dp,
                    )
                }
            }

            is Loadable.Failed -> {
                // The failure message is shown exactly as it is stored, with no fallback text if
                // it is empty.
                Text(
                    text = it.message,
                    style = inter(13.sp, color = NQ.Red),
                )
            }

            is Loadable.Loaded -> {
                // Each row is a JsonObject, because the delete action stores one in the
                // JsonObject? state; an empty list shows the hint instead of a header-only table.
                val rows = it.value.objs()
                if (rows.isEmpty()) {
                    FinEmpty(wt("shift_none_yet"))
                } else {
                    // Column order here fixes the index c in the cell lambda below, so reordering
                    // this list means renumbering those branches.
                    FinTable(
                        listOf(
                            FinCol(wt("shift_date_label"), 110.dp),
                            FinCol(wt("shift_employee_label")),
                            FinCol("${wt("shift_start_label")} – ${wt("shift_end_label")}", 150.dp),
                            FinCol(wt("shift_note_label")),
                            FinCol("", 34.dp, true),
                        ),
                        rows,
                    ) { sh, c ->
                        when (c) {
                            0 -> {
                                FinText(finDMY(sh.s("date")))
                            }

                            1 -> {
                                FinText(sh.s("employee_name"), bold = true)
                            }

                            2 -> {
                                // take(5) cuts seconds from time strings, so "09:30:00" and
                                // "17:00:00" show as "09:30–17:00"; shorter strings are kept
                                // whole.
                                FinText("${sh.s("start_time").take(5)}–${sh.s("end_time").take(5)}")
                            }

                            3 -> {
                                // A blank or whitespace-only note shows an em dash, so the cell is
                                // never visually empty.
                                val v = sh.s("note").ifBlank { "—" }
                                FinText(v, NQ.Text2)
                            }

                            else -> {
                                // The else branch covers column 4 and any higher index.
                                // remember(sh) keeps one click lambda per row object across
                                // recompositions and rebuilds it only when the row changes.
                                DIconButton(
                                    icon = Icons.Outlined.Delete,
                                    contentDesc = wt("shift_delete_btn"),
                                    tint = NQ.Red,
                                    onClick = remember(sh) {
                                        {
                                            confirmShift.value = sh
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws one timesheet table cell from a row object and a column index by choosing a text, number,
 * badge or button composable. The shared markEdit state is only written here, and only by the
 * button's click, which stores the whole row.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DBadge
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

/** Timesheet cell renderer: column index c selects what row m shows. Edited and
 *  auto-closed rows get a tooltip mark; the last column opens the mark-edit dialog. */
internal class TimesheetScreenTimesheetScreenClosure5x1x3x3(
    private val markEdit: MutableState<JsonObject?>,
) : ComposableBridge2(), @Composable (JsonObject, Int) -> Unit {
    @Composable
    override fun invoke(m: JsonObject, c: Int) {
        // Every index other than 0 to 6 falls to the else branch. It shows the button only when id
        // is positive, so other rows get an empty cell. remember(m) keeps one click lambda per row
        // object.
        when (c) {
            0 -> FinText(finDDMM(m.s("date")))
            1 -> FinText(m.s("employee_name"), bold = true)
            // Both an empty and a whitespace-only schedule show "—".
            2 -> FinText(m.s("scheduled").ifBlank { "—" }, color = NQ.text2)
            3 -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    actual(m),
                    style = inter(13.sp, color = NQ.black),
                )
                // An "edited" value that is not a JSON object, such as a string, is treated as
                // absent. The cell then falls through to the auto_closed check.
                val editObj = m["edited"]?.takeIf { it.isJsonObject }?.asJsonObject
                // The edit mark wins over the auto-closed mark. A row that is both edited and
                // auto-closed shows only "✎".
                if (editObj != null) {
                    FinTip(
                        text = "${wt("pr_edited_by", editObj.s("by"), editObj.s("at"))} — ${editObj.s("reason")}",
                        content = { Text("✎", style = inter(12.sp, color = NQ.text2)) },
                    )
                } else if (m.b("auto_closed")) {
                    FinTip(wt("pr_auto_closed")) { Text("⏱", style = inter(12.sp, color = NQ.text2)) }
                }
            }
            4 -> FinNum(m.optMoney("hours", false))
            5 -> FinNum(m.optMoney("labor_cost", true))
            6 -> {
                // The raw status string picks the badge colours, while the badge label comes from
                // statusText().
                val (bg, fg) = statusColors(m.s("status"))
                DBadge(m.statusText(), bg, fg)
            }
            else -> if (m.i("id") > 0) DButton(wt("pr_mark_edit_btn"), onClick = remember(m) { { markEdit.value = m } })
        }
    }
}

/*
 * Renders the body of a finance card as a seven-column table of operations, or as an empty-state
 * message when the list has no entries. FinTable calls the cell lambda once for each operation and
 * column index, and the index picks the content shown. Deleting does not happen directly: the
 * button stores a confirmation triple in the shared confirm state. Only when that stored action is
 * invoked does a coroutine start in scope, carrying the operation and reload.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinOpsScreenFinOpsScreenClosure3x1x1x3(
    private val ops: List<JsonObject>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val confirm: MutableState<Triple<String, String, () -> Unit>?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(finCard: ColumnScope) {
        if (ops.isEmpty()) FinEmpty(wt("fin_ops_none"))
        else {
            // The order of this list fixes the indices 0 to 6 that the cell lambda switches on.
            // The last entry has an empty header and a 34.dp width and holds the delete button.
            val cols = listOf(
                FinCol(wt("fin_c_day"), 96.dp),
                FinCol(wt("fin_c_article")),
                FinCol(wt("fin_amount"), 130.dp, true),
                FinCol(wt("fin_c_method"), 150.dp),
                FinCol(wt("fin_c_note")),
                FinCol(wt("fin_c_by"), 130.dp),
                FinCol("", 34.dp, true),
            )
            FinTable(
                cols, ops,
                cell = { op, c ->
                    val income = s(op, "kind") == "income"
                    when (c) {
                        0 -> FinText(finDMY(s(op, "day")))
                        1 -> FinText(s(op, "article_name"))
                        // The sign is added here rather than taken from the data. An income of
                        // 50.0 shows "+" and then finMoney(50.0) in green, and the same amount as
                        // an expense shows "−" in red.
                        2 -> FinNum(
                            (if (income) "+" else "−") + finMoney(d(op, "amount")),
                            if (income) NQ.green else NQ.red, true,
                        )
                        3 -> Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(methodLabel(s(op, "method")),
                                style = inter(13.sp, color = NQ.black))
                            // The repeat icon appears only for recurring operations and sits next
                            // to the method label.
                            if (b(op, "recurring")) Icon(Icons.Outlined.Repeat, wt("fin_recurring"),
                                Modifier.size(14.dp), NQ.tealDark)
                        }
                        4 -> {
                            val note = s(op, "note")
                            // Empty or whitespace-only notes show a dash, so the cell never looks
                            // empty.
                            FinText(if (note.isBlank()) "—" else note, NQ.text2)
                        }
                        // Every index past 5 falls to the else branch. There, the delete button
                        // appears only when amount is above zero, so zero or negative rows get no
                        // button. A click only fills confirm with a title, a message and the
                        // launch action.
                        5 -> FinText(s(op, "by"), NQ.gray)
                        else -> if (d(op, "amount") > 0.0) DIconButton(
                            Icons.Outlined.Delete, wt("fin_delete"),
                            NQ.red, onClick = {
                                confirm.value = Triple(wt("fin_delete"), wt("fin_delete_confirm")
                                ) { scope.launch(block = FinOpsScreenFinOpsScreenClosure3x1x1x3x1x3x1x1x1(op, reload)) }
                            },
                        )
                    }
                },
            )
        }
    }
}

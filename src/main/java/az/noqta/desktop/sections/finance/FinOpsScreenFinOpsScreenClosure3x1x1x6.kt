/*
 * Shows a finance card's article management area: the articles in arts appear as chips in an
 * expense column and an income column, followed by a divider and a form for adding a new article.
 * Clicking a chip launches a coroutine on scope that posts the article's id and flipped archived
 * flag to "panel/fin-article-save". The add form posts a kind and a trimmed name to the same
 * endpoint. Both paths call reload only when finPost returns true.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card content: one column of article chips per kind, a divider, and a row for adding a new article. */
internal class FinOpsScreenFinOpsScreenClosure3x1x1x6(
    private val arts: List<FinArticle>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(finCard: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The fixed order puts expense on the left and income on the right; an article whose
            // kind is neither string gets no chip.
            listOf("expense", "income").forEach { kind ->
            /* Per-kind column inside the two-column grid. */
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Any kind other than "income" gets the expense heading.
                Text(wt(if (kind == "income") "fin_k_income" else "fin_k_expense"),
                    style = inter(13.sp, FontWeight.SemiBold, NQ.black))
                // Each chip toggles its article's archive flag: an archived article sends
                // archived=0 and is restored, and an active one sends 1.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                        content = {
                            arts.filter { it.kind == kind }.forEach { a ->
                                ArticleChip(a) { scope.launch { if (finPost("panel/fin-article-save", mapOf("id" to a.id, "archived" to if (a.archived) 0 else 1))) reload() } }
                            }
                        })
            }
            }
        }
        HorizontalDivider(color = NQ.border)
        // remember keeps the selected kind and the typed name across recompositions; the kind
        // defaults to "expense".
        val newKindState = remember { mutableStateOf("expense") }
        var newKind by newKindState
        val newNameState = remember { mutableStateOf("") }
        var newName by newNameState
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            FinSeg(listOf("expense" to wt("fin_k_expense"), "income" to wt("fin_k_income")),
                newKind) { newKind = it }
            // Input is capped at 60 characters, so a pasted 75-character name keeps only its first
            // 60.
            DInput(newName, { newName = it.take(60) }, Modifier.width(280.dp), wt("fin_a_name_ph"))
            // The button stays disabled for whitespace-only names such as "   ".
            DButton(wt("fin_a_add"), Icons.Outlined.Add, BtnKind.Teal, enabled = newName.isNotBlank(),
                onClick = { scope.launch {
                    // The name is cleared only on success, so a failed save leaves the text in
                    // place for a retry.
                    if (finPost("panel/fin-article-save", mapOf("kind" to newKind, "name" to newName.trim()))) { newName = ""; reload() }
                } })
        }
    }
}

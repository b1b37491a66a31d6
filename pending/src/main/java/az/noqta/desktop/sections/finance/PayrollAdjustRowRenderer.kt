package az.noqta.desktop.sections.finance

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

/**
 * Mükafat/cərimə cədvəlinin row renderer-i (`fine = r.kind == "fine"` +
 * delete DIconButton).
 */
internal class PayrollAdjustRowRenderer(private val delAdjust: MutableState<JsonObject?>) :
    Function4<JsonObject, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(r: JsonObject, col: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:PayrollScreen.kt#iegyaa")
        if (isTraceInProgress()) {
            traceEventStart(1783700001, changed, -1, "az.noqta.desktop.sections.finance.PayrollScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PayrollScreen.kt:124)")
        }
        // Any kind other than "fine", including an empty or missing value, is shown as a bonus.
        val fine = s(r, "kind") == "fine"
        // The column indices must match the column order of the adjustment table: 0 day, 1 name, 2
        // kind, 3 amount, 4 note, 5 by. Every other index, including out-of-range ones, draws the
        // delete button.
        when (col) {
            0 -> {
                // Each column branch has its own replace-group key. A cell that changes column
                // index therefore drops the previous content instead of reusing it.
                composer.startReplaceGroup(443754205)
                sourceInformation(composer, "126@7170L28")
                FinText(finDDMM(s(r, "day")), Color(0L), false, null, composer, 0, 14)
                composer.endReplaceGroup()
            }
            1 -> {
                composer.startReplaceGroup(443756194)
                sourceInformation(composer, "127@7232L33")
                FinText(s(r, "name"), Color(0L), true, null, composer, 384, 10)
                composer.endReplaceGroup()
            }
            2 -> {
                composer.startReplaceGroup(443758385)
                sourceInformation(composer, "128@7299L80")
                // Fines are labelled and coloured red, and bonuses are shown in black.
                FinText(
                    wt(if (fine) "pr_fine" else "pr_bonus"),
                    if (fine) NQ.Red else NQ.Black,
                    false,
                    null,
                    composer,
                    0,
                    12,
                )
                composer.endReplaceGroup()
            }
            3 -> {
                composer.startReplaceGroup(443762043)
                sourceInformation(composer, "129@7413L90")
                // A fine of 50 is shown as "−" followed by the formatted 50 in red, while a bonus
                // is shown with "+" in green. The fine sign is the Unicode minus character, not a
                // hyphen.
                FinNum(
                    (if (fine) "−" else "+") + finMoney(d(r, "amount")),
                    if (fine) NQ.Red else NQ.Green,
                    false,
                    null,
                    composer,
                    0,
                    12,
                )
                composer.endReplaceGroup()
            }
            4 -> {
                composer.startReplaceGroup(443765951)
                sourceInformation(composer, "130@7537L30")
                FinText(s(r, "note"), NQ.Text2, false, null, composer, 0, 12)
                composer.endReplaceGroup()
            }
            5 -> {
                composer.startReplaceGroup(443767996)
                sourceInformation(composer, "131@7601L27")
                FinText(s(r, "by"), NQ.Gray, false, null, composer, 0, 12)
                composer.endReplaceGroup()
            }
            else -> {
                composer.startReplaceGroup(443770095)
                sourceInformation(composer, "132@7726L17,132@7665L78")
                // The delete action only stores this row in delAdjust. This renderer removes
                // nothing itself.
                DIconButton(
                    icon = Icons.Outlined.Delete,
                    tip = wt("fin_delete"),
                    tint = NQ.Red,
                    size = 0.dp,
                    onClick = remember(r) { { setDelAdjust(delAdjust, r) } },
                    composer = composer,
                    changed = 384,
                    mask = 8,
                )
                composer.endReplaceGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

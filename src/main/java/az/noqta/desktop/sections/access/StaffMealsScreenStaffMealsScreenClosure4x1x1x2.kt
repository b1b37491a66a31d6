/*
 * Renders a branch's staff meal limit row, followed by a hint. When ledger.canConfig is true, the
 * row has a text input, a currency sign and a save button that posts the typed value for branchId;
 * otherwise it only shows ledger.limit. The input text and the saving flag live in MutableState
 * objects passed in by the caller, so this class reads and writes the caller's state.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// İşçi yeməyi limiti: ledger.canConfig olduqda redaktə + Yadda saxla,
// olmadıqda yalnız cari dəyər.
internal class StaffMealsScreenStaffMealsScreenClosure4x1x1x2(
    private val ledger: Ledger,
    private val scope: CoroutineScope,
    private val branchId: Int,
    private val reload: () -> Unit,
    private val limitState: MutableState<String>,
    private val savingLimitState: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Delegating to the passed MutableState means edits made here are seen by the caller and
        // trigger recomposition there.
        var limitStr by limitState
        var savingLimit by savingLimitState
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(wt("sm_limit_label"), style = inter(13.sp, FontWeight.SemiBold, NQ.Black))
                if (ledger.canConfig) {
                    // Every keystroke stores the raw text; it is only converted through
                    // accNumField at save time.
                    DInput(limitStr, { limitStr = it }, Modifier.width(120.dp), enabled = true)
                    Text("\u20bc", style = inter(13.sp, color = NQ.Gray))
                    // The button shows loading while savingLimit is true, which is from the click
                    // until the response arrives.
                    DButton(wt("ot_save"), kind = BtnKind.Primary, loading = savingLimit, onClick = {
                        savingLimit = true
                        scope.launch {
                            // limitStr is read when the coroutine runs, so the text current at
                            // that moment is sent.
                            val r = Api.post("panel/staff-meal-limit", mapOf("branch_id" to branchId, "limit" to accNumField(limitStr)))
                            // The flag is cleared before branching, so both Ok and Err end the
                            // loading state.
                            savingLimit = false
                            when (r) {
                                is ApiResult.Ok -> { Toast.show(wt("sm_limit_saved")); reload() }
                                is ApiResult.Err -> Toast.show(r.message)
                            }
                        }
                    })
                } else {
                    // Without config rights the stored ledger.limit is shown, not limitStr.
                    Text(moneyAzn(ledger.limit), style = inter(13.sp, FontWeight.Bold, NQ.Black))
                }
            }
            // Placed outside the Row, so the hint appears in both modes.
            AccHint(wt("sm_limit_hint"))
    }
}

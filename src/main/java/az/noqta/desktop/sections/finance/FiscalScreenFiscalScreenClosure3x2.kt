/*
 * Draws a scrolling fiscal page from state holders the caller passes in. The page shows a status
 * card, a hint notice and the settings form. Saving the form raises the saving flag and launches a
 * coroutine that gets the business id, the form and the saving, configured and status holders. The
 * tools card appears only while configured is true, and its callback bumps tick. The recent
 * documents card shows either an empty placeholder or a table.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import kotlinx.coroutines.launch

internal class FiscalScreenFiscalScreenClosure3x2(

    private val status: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>,

    private val form: FForm,

    private val scope: kotlinx.coroutines.CoroutineScope,

    private val bid: Int,

    private val saving: androidx.compose.runtime.MutableState<Boolean>,

    private val configured: androidx.compose.runtime.MutableState<Boolean>,

    private val tick: androidx.compose.runtime.MutableState<Int>,

    private val docs: androidx.compose.runtime.MutableState<List<com.google.gson.JsonObject>>

) : @androidx.compose.runtime.Composable (Unit) -> Unit {

    @androidx.compose.runtime.Composable

    override fun invoke(p1: Unit) {
            DScroll { StatusCard(status.value); DNotice(tr("desk_live_fiscal_pc_hint"), false)
                FinCard(tr("fiscal_settings")) {
                    // Keying remember on scope and bid keeps the same save callback across
                    // recompositions until either changes. Saving is set true before the launch,
                    // so the form sees the busy state at once.
                    SettingsForm(form, saving.value, remember<() -> Unit>(scope, bid) {
                        { saving.value = true; scope.launch(block = FiscalScreenFiscalScreenClosure3x2x1x1x1x1x1(bid, form, saving, configured, status)) }
                    })
                }
                // Because this remember has no keys, one lambda lives as long as this composable,
                // and each call raises tick by one.
                if (configured.value) FinCard(tr("fiscal_tools")) { FiscalTools(bid, form.provider, form.host, remember { { tick.value += 1 } }) }
                FinCard(tr("fiscal_recent")) {
                    // An empty list shows only the placeholder. Otherwise at most the first 40
                    // documents fill six columns, the first of which is an unlabelled 30dp column.
                    if (docs.value.isEmpty()) FinEmpty(tr("prof_fiscal_no_docs"))
                    else FinTable(listOf(FinCol("", 30.dp), FinCol(tr("desk_fin_doc"), weight = 1.4f), FinCol(tr("desk_fin_when"), 130.dp),
                        FinCol("№", 110.dp), FinCol(tr("desk_fin_who"), 150.dp), FinCol(tr("desk_fin_sum"), 110.dp, true)),
                        docs.value.take(40), cell = ComposableSingletonsFiscalScreen.lambda942004464)
                }
            }
    }
}

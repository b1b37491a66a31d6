package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.Banquet
import az.noqta.desktop.sections.pos.BanquetDialog
import az.noqta.desktop.sections.pos.BanquetEditSheet
import az.noqta.desktop.sections.pos.Banquets
import az.noqta.desktop.sections.pos.BanquetsList
import az.noqta.desktop.sections.pos.BqDlg
import az.noqta.desktop.sections.pos.PosChoice
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.printing.PrintJobs
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.launch

/**
 * The branch's banquets from the hall: the list and editor of the business pos; a saved banquet's
 * kitchen ticket is printed again with its dishes' departments from the menu.
 */
@Composable
fun HallBanquets(branchId: Int, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val dlg = remember { mutableStateOf<BqDlg?>(null) }
    var state by remember(branchId) { mutableStateOf<Loadable<Banquets.ListReply>>(Loadable.Loading) }
    var tab by remember { mutableStateOf("open") }
    var depOf by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(branchId) {
        (StaffNet.repository.menuList(branchId.toString()) as? ApiResult.Success)?.let { r ->
            depOf = r.data.orEmpty().associate { it.id to it.department.orEmpty() }
        }
    }
    LaunchedEffect(branchId, tick.value) {
        state = Banquets.list(branchId).fold({ Loadable.Loaded(it) }, { Loadable.Failed(it.message.orEmpty()) })
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StaffTopBar(tr("nav_banquets"), onBack = onClose) {
            PosChoice(wt("bq_tab_open"), tab == "open") { tab = "open" }
            PosChoice(wt("bq_tab_closed"), tab == "closed") { tab = "closed" }
        }
        DLoad(state, { tick.value++ }) { reply -> BanquetsList(reply.list, tab, scope, dlg, tick) }
    }
    dlg.value?.let { d ->
        if (d is BqDlg.Edit) BanquetEditSheet(d.b, scope, onClose = { dlg.value = null; tick.value++ }, onSaved = {
            dlg.value = null
            // The list read again also gives the saved banquet for its ticket.
            scope.launch {
                state = Banquets.list(branchId).fold({ r ->
                    r.list.firstOrNull { it.id == d.b.id }?.let { saveBanquet(it, depOf) }
                    Loadable.Loaded(r)
                }, { Loadable.Failed(it.message.orEmpty()) })
            }
        })
        else BanquetDialog(d, scope, tick) { dlg.value = null }
    }
}

/** Prints the saved [banquet]'s kitchen ticket as a print job of its own. */
internal fun saveBanquet(banquet: Banquet, depOf: Map<String, String>) {
    PrintJobs.scope.launch(block = OrderScreenOrderScreenSaveBanquetClosure1x1(banquet, depOf))
}

package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// Sheet for starting a new stock count: warehouse, blind mode, counted items and a comment.
@Composable
private fun CountCreate(branchId: Int, whs: List<SWh>, onCancel: () -> Unit, onCreated: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at 0 rather than a real warehouse id; the picker is hidden when there is one
    // warehouse or none, so it then stays 0.
    var wh by remember { mutableStateOf(0) }
    var blind by remember { mutableStateOf(false) }
    var scopeKind by remember { mutableStateOf("all") }
    val picked = remember { mutableStateListOf<Int>() }
    var ings by remember { mutableStateOf<List<SIng>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Loads once per sheet opening; only stockable ingredients are offered, so non-stockable ones
    // can never be picked.
    LaunchedEffect(Unit) { ings = SLoad.ingredients().filter { it.stockable } }
    DSheet(wl("sc_start"), onCancel, ::create, wt("sc_create"), 600.dp, busy = busy, error = error) {
        if (whs.size > 1) DPicker(wt("wh_warehouse"), whs.map { it.id to it.name }, wh, { wh = it })
        DSwitch(wt("sc_blind"), blind, { blind = it }, hint = wt("sc_blind_hint"))
        SSegmented(listOf("all" to wt("sc_scope_all"), "pick" to wt("sc_scope_pick")), scopeKind, { scopeKind = it })
        // Switching back to "all" hides the list but keeps earlier picks in picked.
        if (scopeKind == "pick") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DSearch(search, { search = it }, 260.dp)
                Spacer(Modifier.weight(1f))
                Text("${picked.size}", style = inter(12.sp, FontWeight.SemiBold, NQ.gray))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.bg).padding(10.dp)) {
                // The filter trims the query but tests blankness on the raw text, so spaces alone
                // show every ingredient, as an empty query does.
                ings.filter { search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) }
                    .forEach { ing -> DCheck(ing.name, picked.contains(ing.id), { on -> if (on) picked.add(ing.id) else picked.remove(ing.id) }, modifier = Modifier.fillMaxWidth()) }
            }
        }
        DField(wt("wo_comment"), note, { note = it })
    }
}

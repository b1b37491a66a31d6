package az.noqta.desktop.sections.stock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.rememberLoad

/* ───────────────────────── Stock count (physical inventory) ───────────────────────
   Lists the branch's counts from panel/count-list; a count can be started or opened. */

/** Tinted status label+tone for a count badge. */
private fun scStatus(s: String): Pair<String, Color> = when (s) {
    "done" -> wt("sc_st_done") to STone.ok
    "draft" -> wt("sc_st_draft") to STone.info
    else -> wt("sc_st_$s") to STone.muted
}

@Composable
fun StockCountScreen(ctx: Ctx) {
    // Counts belong to a branch, so without a positive branch id nothing is loaded and a
    // placeholder is shown.
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_count")); return }
    rememberStockInfo()
    val openId = remember { mutableStateOf<Int?>(null) }
    val creating = remember { mutableStateOf(false) }
    val whs = remember { mutableStateOf<List<SWh>>(emptyList()) }

    // Keying the load on openId re-runs it whenever a count is opened or closed, so the list and
    // the warehouse list are fetched again after returning from a document.
    val (state, reload) = rememberLoad(openId.value) {
        whs.value = SLoad.warehouses(ctx.branchId)
        Api.get("panel/count-list", mapOf("branch_id" to ctx.branchId))
    }

    val id = openId.value
    if (id != null) {
        // Closing a document reloads first and then clears openId, which returns to the list.
        CountDoc(id) { reload(); openId.value = null }
    } else {
        DPage(wt("nav_stock_count"), wt("sc_lead"), actions = {
            DButton(wl("sc_start"), Icons.Outlined.Add, BtnKind.Primary) { creating.value = true }
        }) {
            // The list body renders the counts and opens one on row click.
            DLoad(state, reload, StockCountStockCountScreenClosure5x1(openId))
        }
    }

    // The create dialog sits outside the if/else, so it is shown over whichever view is current.
    if (creating.value) {
        // A successful create closes the dialog and opens the new count directly.
        CountCreate(ctx.branchId, whs.value,
            onCancel = { creating.value = false },
            onCreated = { newId -> creating.value = false; openId.value = newId })
    }
}

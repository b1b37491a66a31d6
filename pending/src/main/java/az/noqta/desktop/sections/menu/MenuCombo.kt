package az.noqta.desktop.sections.menu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.money
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun MenuComboScreen(ctx: Ctx) {
    rememberMInfo()
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    // Bumping tick changes a LaunchedEffect key, which cancels any running load and starts a fresh
    // one.
    fun reload() { tick.value = tick.value + 1 }
    val state = remember { mutableStateOf<Loadable<List<Combo>>>(Loadable.Loading) }
    val menu = remember { mutableStateOf<List<MItem>>(emptyList()) }
    // Loads the branch menu and its combos; a change of tick forces a reload.
    LaunchedEffect(bid, tick.value) {
        // No load runs without a branch (id zero or below); state stays Loading and the body shows
        // MNoBranch instead.
        if (bid <= 0) return@LaunchedEffect
        coroutineScope(MenuComboScreenClosure1x1x1(bid, menu, state))
    }
    val search = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Combo?>(null) }
    val adding = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf<Combo?>(null) }
    DPage(
        wt("branch_combo_btn"), wt("combo_lead"),
        {
            DSearch(search.value, { search.value = it })
            DExportButton(
                "lumo-combo",
                listOf(wt("bl_title"), tr("mac_menu2_col_contents"), wt("combo_price_label")),
                { (state.value.loaded ?: emptyList()).map { c -> listOf(c.title, c.summary, money(c.price)) } },
            )
            DButton(wt("combo_add_btn"), Icons.Outlined.Add, BtnKind.Primary, bid > 0) { adding.value = true }
        },
    ) {
        if (bid <= 0) {
            MNoBranch()
            return@DPage
        }
        MBody(MenuComboScreenClosure3x1(state, tick, search, editing, askDelete))
    }
    // One sheet serves both add and edit: a null editing value means a new combo. Both callbacks
    // clear both flags; only the save path reloads.
    if (adding.value || editing.value != null) {
        ComboSheet(
            editing.value, bid, menu.value,
            { adding.value = false; editing.value = null },
            { adding.value = false; editing.value = null; reload() },
        )
    }
    askDelete.value?.let { c ->
        DConfirm(wt("combo_delete_confirm"), c.title, wt("combo_delete_btn"), true, { askDelete.value = null }, {
            // A failed delete is swallowed by runCatching, yet reload still runs, so the list
            // always refreshes from the server; the dialog closes at once, before the delete
            // finishes.
            scope.launch { runCatching { rallyComboDelete(c.id) }; reload() }; askDelete.value = null
        })
    }
}

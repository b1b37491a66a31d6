/*
 * Renders the menu products page for the session's branch: it loads the branch menu, shows it
 * through a loading wrapper, and opens sheets and dialogs for editing, tech cards, modifiers,
 * version history, deletion and import. All loads flow through a single LaunchedEffect keyed on
 * the branch id and a tick counter. Every local reload passes that counter to reloadProducts, and
 * applyImport receives the same counter. Each sheet or dialog is driven by one nullable or boolean
 * state holder: setting it opens the sheet and clearing it closes it. Save callbacks reload only
 * when their boolean says something changed.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TableChart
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
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonObject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all page state in remembered holders, so filters, selection and open sheets survive
 * recomposition. Most holders are not keyed, so they persist across a branch change; freshIds is
 * the exception.
 */
@Composable
fun MenuProductsScreen(ctx: Ctx) {
    rememberMInfo()
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()

    val state = remember { mutableStateOf<Loadable<MenuData>>(Loadable.Loading) }
    val tick = remember { mutableStateOf(0) }

    // Keyed on both bid and tick.value, so a branch change or a new tick value cancels any running
    // load and starts a fresh one.
    LaunchedEffect(bid, tick.value) {
        // A branch id of zero or less never starts a load, so state keeps whatever it held,
        // initially Loading; the page body shows MNoBranch in that case.
        if (bid <= 0) return@LaunchedEffect
        coroutineScope {
            loadBranchMenu(bid, state)
        }
    }

    // UI state.
    val search = remember { mutableStateOf("") }
    val catFilter = remember { mutableStateOf("") }
    val lowOnly = remember { mutableStateOf(false) }
    val sort = remember { mutableStateOf(MSort()) }
    val selection = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Keyed on bid, so ids marked as just added are dropped when the branch changes.
    val freshIds = remember(bid) { mutableStateOf<List<String>>(emptyList()) }

    // From here down, each holder drives one overlay: a non-null value opens it, and null closes
    // it.
    val editor = remember { mutableStateOf<MenuDraft?>(null) }
    val techCard = remember { mutableStateOf<MItem?>(null) }
    val mods = remember { mutableStateOf<MItem?>(null) }
    val history = remember { mutableStateOf<MItem?>(null) }
    val askDelete = remember { mutableStateOf<MItem?>(null) }
    val bulkDelete = remember { mutableStateOf<Set<String>?>(null) }
    val importRows = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val importResult = remember { mutableStateOf<JsonObject?>(null) }
    val importBusy = remember { mutableStateOf(false) }

    val data = state.value.loaded
    // These local helpers shadow the top-level functions of the same names and bind this screen's
    // state, so lambdas below can call them without arguments.
    fun reload() = reloadProducts(tick)
    fun export(xlsx: Boolean) = export(data, bid, xlsx)
    fun startImport() = startImport(scope, importRows, bid, importResult)
    fun applyImport() = applyImport(scope, importBusy, bid, importRows, importResult, tick)
    // Prunes the selection whenever loaded data changes, so deleted or missing items can't stay
    // selected. For example, a selection {a,b,c} against items a,c,d becomes {a,c}. While data is
    // null, the selection is left untouched.
    LaunchedEffect(data) {
        data?.let { d -> selection.value = selection.value.intersect(d.items.map { i -> i.id }.toSet()) }
    }

    // Manage groups admin sheet.
    val manageGroups = remember { mutableStateOf(false) }
    if (manageGroups.value) {
        MGroupsManageSheet(onDismiss = { changed ->
            manageGroups.value = false
            if (changed) reload()
        })
    }

    // The export menu is enabled only when data is non-null, and import and add only when bid > 0.
    DPage(
        title = wt("nav_menu_products"),
        subtitle = ctx.session.branchName.takeIf { it.isNotBlank() },
        actions = {
            MMenuButton(
                tr("mac_export"),
                Icons.Outlined.FileDownload,
                listOf(
                    MAction(wt("io_export_xlsx"), Icons.Outlined.TableChart, onClick = { export(true) }),
                    MAction(wt("io_export_csv"), Icons.Outlined.Description, onClick = { export(false) }),
                ),
                data != null,
            )
            DButton(wt("io_import"), Icons.Outlined.FileUpload, enabled = bid > 0, onClick = { startImport() })
            DButton(wt("mg_manage").filter { it.isLetterOrDigit() || it == ' ' }.trim(), Icons.Outlined.Settings, onClick = { manageGroups.value = true })
            DButton(wt("menu_add_new"), Icons.Outlined.Add, kind = BtnKind.Primary, enabled = bid > 0, onClick = { editor.value = MenuDraft() })
        },
    ) {
        // Returns early so DLoad and the split content never render without a valid branch.
        if (bid <= 0) {
            MNoBranch()
            return@DPage
        }
        // Retrying reuses reload, so a retry goes through the same tick-keyed effect as every
        // other refresh.
        DLoad(state = state.value, onRetry = ::reload) { data ->
            MenuSplitContent(
                data = data,
                catFilter = catFilter.value,
                search = search.value,
                onlyLow = lowOnly.value,
                sort = sort.value,
                justAdded = freshIds.value,
                selection = selection.value,
                onSearch = { search.value = it },
                onCategory = { catFilter.value = it },
                onToggleLow = { lowOnly.value = it },
                onSort = { sort.value = it },
                onSelect = { id, on ->
                    selection.value = if (on) selection.value + id else selection.value - id
                },
                onClearSelect = { selection.value = emptySet() },
                onBulkDelete = { ids -> bulkDelete.value = ids },
                onEdit = { item -> editor.value = MenuDraft.fromItem(item) },
                onTech = { item -> techCard.value = item },
                onMods = { item -> mods.value = item },
                onHistory = { item -> history.value = item },
                onDelete = { item -> askDelete.value = item },
                onStock = { item -> toggleStock(scope, tick, item) },
                onBulk = { action, params, done -> bulk(scope, bid, selection, tick, action, selection.value, params, done) },
            )
        }
    }

    // ── Editor ──
    editor.value?.let { dr ->
        val cats = data?.cats ?: emptyList()
        // Categories and ingredients come from the last loaded data, or from empty lists if
        // nothing is loaded yet.
        val ings = data?.ings ?: emptyList()
        MenuEditorSheet(
            bid,
            cats,
            ings,
            dr,
            { id -> freshIds.value = freshIds.value + id },
            { saved ->
                editor.value = null
                // Clearing editor first closes the sheet even when nothing was saved.
                if (saved) reload()
            },
        )
    }

    // ── Tech card ──
    techCard.value?.let { item ->
        val ings = data?.ings ?: emptyList()
        // Ingredients fall back to an empty list the same way as in the editor.
        MenuTechCardSheet(item, ings, { saved ->
            techCard.value = null
            if (saved) reload()
        })
    }

    // ── Modifiers ──
    mods.value?.let { item ->
        MenuDishModsSheet(item, { saved ->
            mods.value = null
            // Closing always happens, but reloading only happens on a save.
            if (saved) reload()
        })
    }

    // ── Versions ──
    history.value?.let { item ->
        MVersionsSheet(entity = "menu", id = item.id, title = item.title, onDismiss = { history.value = null }, onRestored = { history.value = null; reload() })
    }

    // ── Delete single ──
    askDelete.value?.let { item ->
        DConfirm(
            title = wt("menu_delete_confirm"),
            body = item.title,
            confirmLabel = wt("menu_delete_btn"),
            danger = true,
            onDismiss = { askDelete.value = null },
            onConfirm = {
                scope.launch {
                    // If no client is available, no request is sent, but the dialog still closes
                    // and the list still reloads.
                    val c = menuClient()
                    // runCatching swallows any delete failure, so the UI proceeds as if the delete
                    // was requested.
                    if (c != null) runCatching { c.menuItemSoftDelete(item.id) }
                    askDelete.value = null
                    // Removes the id from the selection right away, without waiting for the reload
                    // to prune it.
                    selection.value = selection.value - item.id
                    reload()
                }
            },
        )
    }

    // ── Bulk delete ──
    bulkDelete.value?.let { ids ->
        DConfirm(
            title = wt("io_delete_confirm", ids.size),
            body = "",
            confirmLabel = wt("io_b_delete"),
            danger = true,
            onDismiss = { bulkDelete.value = null },
            onConfirm = {
                scope.launch {
                    val c = menuClient()
                    // Deletes run one at a time over a copied list, and each failure is swallowed
                    // separately, so one failed id does not stop the rest.
                    if (c != null) for (id in ids.toList()) runCatching { c.menuItemSoftDelete(id) }
                    // The whole selection is cleared, not just the deleted ids.
                    selection.value = emptySet()
                    bulkDelete.value = null
                    reload()
                }
            },
        )
    }

    // ── Import preview ──
    importResult.value?.let { preview ->
        val busy = importBusy.value
        // The preview stays open while importResult is non-null. Confirming runs applyImport,
        // which receives importBusy, the rows, the result holder and tick.
        MImportPreview(
            preview = preview,
            busy = busy,
            onDismiss = { importResult.value = null },
            onConfirm = ::applyImport,
        )
    }
}

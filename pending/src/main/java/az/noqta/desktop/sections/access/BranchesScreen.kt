package az.noqta.desktop.sections.access

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.launch

@Composable
fun BranchesScreen(ctx: Ctx) {
    val owner = ctx.session.isOwner()
    val scope = rememberCoroutineScope()
    // The load depends on owner, so a non-owner session gets its own state and the page body shows
    // the unauthorized notice instead.
    val (state, reload) = rememberBranches(owner)

    // Keyed on the state object, so selection is re-synced after every load or reload, not on each
    // recomposition.
    LaunchedEffect(state) {
        state.loaded?.let { syncSelection(it, ctx.branchId) }
    }

    var search by remember { mutableStateOf("") }
    val sortKeyState = remember { mutableStateOf("title") }
    val sortKey by sortKeyState
    val ascState = remember { mutableStateOf(true) }
    val asc by ascState
    val sheetState = remember { mutableStateOf<BranchSheet?>(null) }
    var sheet by sheetState
    val askDeleteState = remember { mutableStateOf<AccBranch?>(null) }
    var askDelete by askDeleteState

    val all = state.loaded.orEmpty()
    // Rows are recomputed on every recomposition from search, sort key and direction; the export
    // button maps these same filtered, sorted rows.
    val rows = run {
        val q = search.trim().lowercase()
        val fil = if (q.isEmpty()) all else all.filter {
            "${it.title} ${it.address} ${it.phone}".lowercase().contains(q)
        }
        // Phone is compared as-is while title and address are lowercased; any unknown sort key
        // falls back to title.
        val comparator: Comparator<AccBranch> = compareBy {
            when (sortKey) {
                "address" -> it.address.lowercase()
                "phone" -> it.phone
                else -> it.title.lowercase()
            }
        }
        val s = fil.sortedWith(comparator)
        // Descending order reverses the ascending result, so rows with equal keys also swap
        // places.
        if (asc) s else s.reversed()
    }

    DPage(
        title = wt("nav_access_venues"),
        subtitle = wt("branch_your_branches"),
        commandBar = {
            DSearch(search, { search = it })
            DExportButton(
                filename = "venues",
                headers = listOf(wt("branch_name_label"), wt("branch_address_label"), wt("branch_phone_label")),
                rows = {
                    rows.map { b ->
                        listOf(b.title, b.address, b.phone)
                    }
                },
            )
            if (owner) {
                // Adding stays disabled until branches have loaded, because the create form
                // receives the loaded list as others.
                DButton(
                    wt("branch_add_heading"),
                    Icons.Outlined.Add,
                    BtnKind.Primary,
                    enabled = state is Loadable.Loaded,
                    onClick = { sheet = BranchSheet.Create },
                )
            }
        },
    ) {
        if (!owner) {
            AccEmpty(wt("common_unauthorized"), Icons.Outlined.Lock)
        } else {
            DLoad(
                state,
                reload,
                BranchesScreenBranchesScreenClosure3x1(
                    all,
                    rows,
                    sortKeyState,
                    ascState,
                    sheetState,
                    ctx,
                    askDeleteState,
                ),
            )
        }
    }

    // Shared by create and edit: close the sheet, report the message, then reload so the table
    // shows the change.
    fun done(msg: String) {
        sheet = null
        showSuccess(msg)
        reload()
    }

    // Only one sheet shows at a time; setting sheet to null closes whichever is open, and the null
    // branch renders nothing.
    when (val s = sheet) {
        is BranchSheet.Create ->
            BranchFormSheet(
                branch = null,
                others = all,
                onDone = ::done,
                onCancel = { sheet = null },
            )

        is BranchSheet.Edit ->
            BranchFormSheet(
                branch = s.b,
                others = emptyList(),
                onDone = ::done,
                onCancel = { sheet = null },
            )

        is BranchSheet.Login -> {
            DSheet(
                title = wt("branch_login_access_btn") + " — " + s.b.title,
                onClose = { sheet = null },
                maxWidth = 560.dp,
            ) {
                BranchLoginForm(s.b, onDone = {
                    sheet = null
                    reload()
                })
            }
        }

        null -> {}
    }

    askDelete?.let { b ->
        DConfirm(
            title = wt("branch_delete_confirm"),
            body = b.title,
            confirmLabel = wt("branch_delete_btn"),
            danger = true,
            onCancel = { askDelete = null },
            onConfirm = {
                scope.launch {
                    // The confirm dialog stays open until the call finishes; it closes on success
                    // and on failure alike.
                    runCatching { ApiServices.branches.delete(b.id) }
                        .onSuccess { msg ->
                            askDelete = null
                            // A blank server message falls back to the local deleted text.
                            showSuccess(msg.ifBlank { wt("branch_deleted") })
                            reload()
                        }
                        .onFailure { e ->
                            askDelete = null
                            // An exception without a message shows the generic failure text.
                            showError(e.message ?: wt("common_save_failed"))
                        }
                }
            },
        )
    }
}

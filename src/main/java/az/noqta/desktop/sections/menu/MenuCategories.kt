/*
 * Shows the menu categories from panel/category-list in parent-then-children order, with search,
 * export, add/edit and delete. MenuCategoriesScreen holds all screen state in remembered
 * MutableState holders. It passes several holders, rather than plain values, to the body
 * composable so that composable reads and writes the same state. CategorySheet seeds its fields
 * from the chosen category, posts them, and then calls onSaved, which closes the sheet and reloads
 * the list.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.rememberLoad

import kotlinx.coroutines.launch

/**
 * A null course gives an empty cell, 0 gives the localized "now" text, and any other value is
 * printed as is (3 gives "3"). These match the course picker's values "", "0" and "1" to "4".
 */
internal fun courseText(c: Int?): String = when (c) {
    null -> ""
    0 -> wt("course_now")
    else -> "$c"
}

/** Root categories with their children below, then any orphans. */
internal fun tree(all: List<Cat>, search: String): List<Cat> {
    // Each root (parentId 0) is followed by its direct children, so only one level is nested. A
    // category whose parent is itself a child is not placed under that parent here.
    val out = ArrayList<Cat>()
    for (root in all.filter { it.parentId == 0 }) {
        out += root
        out += all.filter { it.parentId == root.id }
    }
    // Categories not yet placed are appended in their original order. These are ones whose
    // parentId matches no root. For roots 1 and 5, child 2 of 1, and category 3 with parent 2, the
    // order is 1, 2, 5, 3.
    val seen = out.map { it.id }.toSet()
    out += all.filter { it.id !in seen }
    // Filtering runs after ordering, so matches keep tree order. The match is a case-insensitive
    // substring test on any of the three names. A matching child appears without its root. A blank
    // or whitespace-only search returns the full list.
    val q = search.trim().lowercase()
    return if (q.isEmpty()) out else out.filter { c ->
        listOf(c.az, c.en, c.ru).any { it.lowercase().contains(q) }
    }
}

/** Category list with an add/edit sheet and a delete confirmation; reads panel/category-list. */
@Composable
fun MenuCategoriesScreen(ctx: Ctx) {
    rememberMInfo()
    val scope = rememberCoroutineScope()
    // The load is keyed on Unit, so it runs once, and reload re-runs it. all is rebuilt on every
    // recomposition and stays empty while loading or when nothing was loaded.
    val (state, reload) = rememberLoad(Unit) { Api.get("panel/category-list") }
    val all = state.loaded?.objs()?.map { Cat(it) } ?: emptyList()

    // Holders are kept alongside the delegated vars because the holders themselves go to the body
    // composable, which shares the same values.
    val searchState = remember { mutableStateOf("") }
    var search by searchState
    val editingState = remember { mutableStateOf<Cat?>(null) }
    var editing by editingState
    var adding by remember { mutableStateOf(false) }
    val askDeleteState = remember { mutableStateOf<Cat?>(null) }
    var askDelete by askDeleteState

    // Default category margin, loaded from panel/margin-config
    val marginState = remember { mutableStateOf("") }
    var margin by marginState
    val marginBusyState = remember { mutableStateOf(false) }
    // Runs once on first composition. On any result other than Ok, the margin stays an empty
    // string.
    LaunchedEffect(Unit) {
        (Api.get("panel/margin-config") as? ApiResult.Ok)?.let {
            margin = mField(it.result.obj().dn("margin_min"))
        }
    }

    DPage(
        heading = wt("category_heading"),
        lead = wt("category_lead"),
        actions = {
            DSearch(search, { search = it })
            DExportButton(
                name = "noqta-categories",
                headers = listOf(wt("category_name_az"), wt("category_name_en"),
                    wt("category_name_ru"), wt("category_parent_label"), wt("vat_label"),
                    wt("margin_cat_label"), wt("course_cat_label"), wt("cook_cat_label")),
                rows = {
                    tree(all, "").map { c ->
                        val parent = all.firstOrNull { it.id == c.parentId }?.name ?: ""
                        // Export calls tree with an empty search, so it always covers every
                        // category regardless of the search box. The parent name is empty for
                        // roots or unknown ids. An empty vat and a null marginMin or cookMin give
                        // blank cells.
                        listOf(c.az, c.en, c.ru, parent,
                            if (c.vat.isEmpty()) "" else MInfo.vatLabel(c.vat),
                            c.marginMin?.let(::mq) ?: "", courseText(c.course), c.cookMin?.toString() ?: "")
                    }
                },
            )
            DButton(wt("category_add_btn"), Icons.Outlined.Add, BtnKind.Primary) { adding = true }
        },
    ) {
        MBody {
            MenuCategoriesMenuCategoriesScreenClosure4x1(
                state, reload, scope, marginState, marginBusyState, all, searchState, editingState, askDeleteState,
            )(this)
        }
    }

    // A non-null editing puts the sheet in edit mode. Cancel and save both clear both flags, so
    // the next open starts from fresh remembered state. Save also triggers a reload.
    if (adding || editing != null) {
        CategorySheet(
            c = editing,
            all = all,
            onCancel = { adding = false; editing = null },
            onSaved = { adding = false; editing = null; reload() },
        )
    }
    // askDelete is cleared before the launch, so the dialog closes at once while the request for c
    // runs with reload.
    askDelete?.let { c ->
        DConfirm(
            title = wt("category_delete_confirm"),
            body = c.name,
            confirmText = wt("category_delete_btn"),
            danger = true,
            onCancel = { askDelete = null },
            onConfirm = {
                askDelete = null
                scope.launch(block = MenuCategoriesMenuCategoriesScreenClosure7x2x1x1(c, reload))
            },
        )
    }
}

/** Add/edit category sheet; posts the fields to category-create or category-update. */
@Composable
private fun CategorySheet(c: Cat?, all: List<Cat>, onCancel: () -> Unit, onSaved: () -> Unit) {
    // Field values are seeded from c when the sheet first composes. A null c means adding, with
    // empty names, parent 0 and every optional field blank.
    val scope = rememberCoroutineScope()
    val isEdit = c != null
    var az by remember { mutableStateOf(c?.az.orEmpty()) }
    var en by remember { mutableStateOf(c?.en.orEmpty()) }
    var ru by remember { mutableStateOf(c?.ru.orEmpty()) }
    var parent by remember { mutableStateOf(c?.parentId ?: 0) }
    var vat by remember { mutableStateOf(c?.vat.orEmpty()) }
    var margin by remember { mutableStateOf(mField(c?.marginMin)) }
    var course by remember { mutableStateOf(c?.course?.toString() ?: "") }  // "" = inherit
    var cook by remember { mutableStateOf(c?.cookMin?.toString() ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Nothing is posted when all three names are blank; only the error is set. Otherwise busy is
    // set before the request and cleared once a result arrives, whatever that result is.
    fun save() {
        error = null
        if (listOf(az, en, ru).all { it.isBlank() }) {
            error = wt("category_need_name")
        } else {
            busy = true
            val body = buildMap<String, Any> {
                put("name_az", az); put("name_en", en); put("name_ru", ru)
                put("parent_id", parent)
                put("vat", vat)
                // margin goes through mDot, course goes as its picker string ("" to inherit), and
                // cook is trimmed. id is added only when editing, and isEdit guarantees c is
                // non-null there.
                put("margin_min", mDot(margin))
                put("course", course)
                put("cook_min", cook.trim())
                if (isEdit) put("id", c!!.id)
            }
            scope.launch {
                val r = Api.post(if (isEdit) "panel/category-update" else "panel/category-create", body)
                busy = false
                // On Err the sheet stays open and shows the server message. If that message is
                // blank, it shows the localized add or update failure text instead.
                when (r) {
                    is ApiResult.Ok -> { Toast.show(wt(if (isEdit) "category_updated" else "category_added")); onSaved() }
                    is ApiResult.Err -> error = r.message.ifBlank { wt(if (isEdit) "category_update_failed" else "category_add_failed") }
                }
            }
        }
    }
    DSheet(
        title = if (isEdit) wt("category_edit_btn") else wt("category_add_btn"),
        onCancel = onCancel,
        onPrimary = ::save,
        primaryText = if (isEdit) wt("category_save_btn") else wt("category_add_btn"),
        width = 640.dp,
        primaryBusy = busy,
        error = error,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("category_name_az"), az, { az = it }, Modifier.weight(1f))
            DField(wt("category_name_en"), en, { en = it }, Modifier.weight(1f))
            DField(wt("category_name_ru"), ru, { ru = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Only root categories are offered as parents, and the category being edited is left
            // out. This prevents choosing itself as its own parent.
            DPicker(
                label = wt("category_parent_label"),
                options = listOf(0 to wt("category_parent_none")) +
                    all.filter { it.parentId == 0 && (c == null || it.id != c.id) }
                        .map { it.id to "${wt("category_parent_in")} ${it.azFirst}" },
                selected = parent,
                onSelected = { parent = it },
                modifier = Modifier.weight(1f),
            )
            DPicker(
                label = wt("vat_label"),
                options = MInfo.vatOptions(vat, "vat_from_type"),
                selected = vat,
                onSelected = { vat = it },
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // When the plan hides the margin field, margin is still posted with the value it was
            // seeded from c.
            if (!PlanStore.info.marginMinHidden) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    DField(wt("margin_cat_label"), margin, { margin = it }, Modifier.fillMaxWidth())
                    MHint(wt("margin_cat_hint"))
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The values here line up with courseText. "" means inherit, "0" means now, and
                // "1" to "4" are sent as their digits.
                DPicker(
                    label = wt("course_cat_label"),
                    options = listOf("" to wt("course_inherit"), "0" to wt("course_now"))
                        + (1..4).map { "$it" to "$it" },
                    selected = course,
                    onSelected = { course = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                MHint(wt("course_cat_hint"))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                DField(wt("cook_cat_label"), cook, { cook = it }, Modifier.fillMaxWidth())
                MHint(wt("cook_cat_hint"))
            }
        }
    }
}

/*
 * Renders the roles screen: it loads an AccRoleList, lists the roles in a DPage with export and
 * add actions, and opens either the RoleSheet editor or a delete confirmation. Reloading works by
 * bumping a counter that restarts the load effect. The edit and delete choices are held in
 * MutableState objects that are handed to the card closure, so the cards can set them and this
 * screen reacts. RoleSheet posts to "panel/role-save" and, on success, calls onDone, which closes
 * the sheet and triggers a reload.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.launch

/**
 * Colour for the "custom" role pill; the pill's background is this colour at 0.14 alpha.
 */
private val Purple = Color(0xFF7C3AED)

/** Rollar ekranı: siyahı, ixrac, yeni rol, redaktə və silmə. */
@Composable
fun RolesScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var load by remember { mutableStateOf<Loadable<AccRoleList>>(Loadable.Loading) }
    var tick by remember { mutableStateOf(0) }
    // The effect is keyed on tick, so each increment reruns the load. A failure becomes Failed
    // only if nothing has loaded yet, so a failed reload keeps the old list on screen.
    LaunchedEffect(tick) {
        AccRoleList.load()
            .onSuccess { load = Loadable.Loaded(it) }
            .onFailure { if (load !is Loadable.Loaded) load = Loadable.Failed(it.message ?: tr("error_generic")) }
    }
    // The lambda is remembered so every recomposition passes the same instance; calling it only
    // increments tick.
    val reload: () -> Unit = remember { { tick++ } }

    /** Redaktə edilən rol; yeni rol üçün [creating] işlənir. */
    val editingState = remember { mutableStateOf<AccRole?>(null) }
    var editing by editingState
    var creating by remember { mutableStateOf(false) }
    val askDeleteState = remember { mutableStateOf<AccRole?>(null) }
    var askDelete by askDeleteState
    // The owner flag gates the add button and is passed down for the edit and delete buttons.
    val owner = ctx.session.isOwner()
    val data = load.loaded

    // The export header has six fixed columns plus one per code in data.perms, and each row below
    // must produce the same count.
    DPage(
        heading = wt("roles_heading"),
        lead = wt("roles_lead"),
        actions = {
            DExportButton(
                "roles",
                listOf(
                    wt("role_name"), wt("roles_standard"), wt("roles_employees"),
                    wt("roles_disc_pct"), wt("roles_disc_amount"), wt("roles_wo_limit"),
                ) + (data?.perms ?: emptyList()).map { wt("perm_$it") },
            ) {
                // Before loading finishes, the export has headers but no rows.
                if (data == null) return@DExportButton emptyList()
                // Each row holds the name, the standard/custom label, the employee count, the
                // figures, and then one cell per permission. For example, with perms [a, b] and a
                // role holding only b, the last cells are "" and "+".
                data.roles.map { r ->
                    listOf(
                        r.name,
                        if (r.system) wt("roles_standard") else wt("roles_custom"),
                        "${r.employees}", accShortNum(r.discPct), money2(r.discAmount), money2(r.woLimit),
                    ) + data.perms.map { p -> if (p in r.perms) "+" else "" }
                }
            }
            if (owner) DButton(wt("roles_add"), Icons.Outlined.Add, BtnKind.Primary, enabled = data != null) {
                // The button is enabled only when data is non-null, because the sheet's groups and
                // management come from data.
                creating = true
            }
        },
    ) {
        DLoad(load, reload) { RolesScreenRolesScreenClosure3x1(owner, editingState, askDeleteState)(it) }
    }

    // Create mode is creating with editing null, so RoleSheet receives role = null and treats it
    // as a new role.
    if (creating || editing != null) {
        RoleSheet(
            role = editing,
            groups = data?.groups ?: emptyList(),
            management = data?.management ?: ROLE_MANAGEMENT_DEFAULT,
            onDone = { creating = false; editing = null; reload() },
            onCancel = { creating = false; editing = null },
        )
    }
    // askDelete is cleared before the launch, so the dialog closes at once while the request runs
    // with the captured role and reload.
    askDelete?.let { r ->
        DConfirm(
            title = wt("roles_delete_confirm"),
            message = r.name,
            actionLabel = wt("menu_delete_btn"),
            danger = true,
            onCancel = { askDelete = null },
            onConfirm = {
                askDelete = null
                scope.launch(block = RolesScreenRolesScreenClosure6x2x1x1(r, reload))
            },
        )
    }
}

/** İcazənin insana oxunaqlı adı; endirim və silinmə limiti rolun dəyərləri ilə göstərilir. */
internal fun permLabel(p: String, r: AccRole): String = when (p) {
    "discount" ->
        wt("roles_disc_badge", accShortNum(r.discPct)).replace("%%", "%") +
            (if (r.discAmount > 0) " / ${moneyAzn(r.discAmount)}" else "")
    "writeoff" -> if (r.woLimit > 0) "${wt("perm_writeoff")} ≤ ${moneyAzn(r.woLimit)}" else wt("perm_$p")
    else -> wt("perm_$p")
}

/**
 * Card for one role: the name and app badge share the left width, followed by pills for the kind,
 * the changed flag and the employee count. Permission chips come from the closure. Edit and delete
 * buttons appear only for the owner, and delete is hidden for system roles.
 */
@Composable
internal fun RoleCard(
    role: AccRole, owner: Boolean, management: List<String>, onEdit: () -> Unit, onDelete: () -> Unit,
) {
    DCard(Modifier.fillMaxWidth(), padding = 16.dp) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // weight(1f) gives the name and badge the leftover width, so the pills keep their
            // natural size on the right.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(role.name, Modifier.weight(1f), style = inter(16.sp, FontWeight.Bold, NQ.black))
                RoleAppBadge(role.perms, management)
            }
            if (role.system) AccPill(wt("roles_standard"), NQ.gray, NQ.grayLight)
            else AccPill(wt("roles_custom"), Purple, Purple.copy(alpha = 0.14f))
            if (role.changed) AccPill(wt("roles_changed"), NQ.amberText, NQ.softAmber)
            AccPill(wt("roles_employees") + ": ${role.employees}", NQ.tealDark, NQ.teal50)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            content = { RolesScreenRoleCardClosure1x2(role)(this) },
        )
        if (owner) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DButton(wt("menu_edit_btn"), Icons.Outlined.Edit, onClick = onEdit)
            // standart rol silinmir
            if (!role.system) DButton(wt("menu_delete_btn"), Icons.Outlined.Delete, BtnKind.Danger, onClick = onDelete)
        }
    }
}

/** Rolun hansı proqrama aid olduğunu göstərən nişan. */
@Composable
private fun RoleAppBadge(perms: Collection<String>, management: List<String>) {
    // When roleAppName returns the one name checked here, the pill is orange; any other result is
    // teal.
    val app = roleAppName(perms, management)
    if (app == "Noqta Biznes") AccPill(app, NQ.orangeDark, NQ.softOrange)
    else AccPill(app, NQ.tealDark, NQ.teal50)
}

/**
 * Rounded text pill; muted switches to a gray background with faint text instead of teal.
 */
@Composable
internal fun Chip(s: String, muted: Boolean = false) {
    Text(
        s,
        Modifier.clip(RoundedCornerShape(20.dp)).background(if (muted) NQ.grayLight else NQ.teal50).padding(horizontal = 9.dp, vertical = 4.dp),
        style = inter(12.sp, FontWeight.Medium, if (muted) NQ.faint else NQ.text2),
    )
}

/** Rolun redaktoru — adlar, icazə qrupları, endirim və silinmə limiti. */
@Composable
private fun RoleSheet(
    role: AccRole?, groups: List<Pair<String, List<String>>>, management: List<String>,
    onDone: () -> Unit, onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // When isNew is true the check stops there, so role!! is evaluated only for an existing role.
    val isNew = role == null
    // standart rolun adları redaktə edilmir
    val hasNames = isNew || !role!!.system
    // remember has no keys, so the fields read role once. RolesScreen clears both flags on close,
    // so each opening starts a fresh sheet.
    var nameAz by remember { mutableStateOf(role?.nameAz ?: "") }
    var nameEn by remember { mutableStateOf(role?.nameEn ?: "") }
    var nameRu by remember { mutableStateOf(role?.nameRu ?: "") }
    // The state object itself goes to the permission grid closure so its toggles update perms and
    // the live badge.
    val permsState = remember { mutableStateOf(role?.perms?.toSet() ?: emptySet<String>()) }
    var perms by permsState
    // A new role starts with a 10 discount percentage and 0 for the amount and write-off limit.
    // Existing values are shown as text via accShortNum.
    var discPct by remember { mutableStateOf(role?.let { accShortNum(it.discPct) } ?: "10") }
    var discAmount by remember { mutableStateOf(role?.let { accShortNum(it.discAmount) } ?: "0") }
    var woLimit by remember { mutableStateOf(role?.let { accShortNum(it.woLimit) } ?: "0") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val title = role?.name ?: wt("roles_add")

    // Busy is reset whatever the result. On Ok a toast is shown and onDone runs; on Err the
    // message appears in the sheet and it stays open for another try.
    fun post(f: Map<String, Any?>) {
        error = null; busy = true
        scope.launch {
            val r = Api.post("panel/role-save", f)
            busy = false
            when (r) {
                is ApiResult.Ok -> { Toast.show(wt("roles_saved")); onDone() }
                is ApiResult.Err -> error = r.message
            }
        }
    }
    fun save() {
        // icazələr katalog ardıcıllığıyla gedir; katalogda olmayanlar sonda, əlifba sırası ilə
        val known = groups.flatMap { it.second }
        // For example, catalog [sale, discount, writeoff] with perms {writeoff, zeta, alpha, sale}
        // gives sale, writeoff, alpha, zeta.
        val ordered = known.filter { it in perms } + perms.filterNot { it in known }.sorted()
        post(buildMap {
            // A new role is sent with an empty code.
            put("code", role?.code ?: "")
            put("perms", ordered.joinToString(","))
            // The three figures stay as raw text while editing and are converted by accNumField
            // only here.
            put("disc_pct", accNumField(discPct))
            put("disc_amount", accNumField(discAmount))
            put("wo_limit", accNumField(woLimit))
            // Names are omitted for system roles, matching the hidden name fields.
            if (hasNames) { put("name_az", nameAz); put("name_en", nameEn); put("name_ru", nameRu) }
        })
    }

    DSheet(
        title = title, onCancel = onCancel, onSave = ::save, saveLabel = wt("bl_save"), width = 760.dp,
        busy = busy, error = error,
        extra = {
            // «Sıfırla» yalnız dəyişdirilmiş standart rol üçün göstərilir
            if (role != null && role.system && role.changed) {
                // Reset sends only the code and reset=1 through the same post, so success also
                // closes the sheet and reloads the list.
                DButton(
                    wt("roles_reset"), Icons.Outlined.Restore, enabled = !busy,
                    onClick = { post(mapOf("code" to role.code, "reset" to "1")) },
                )
            }
        },
    ) {
        // The badge is recomputed from the current perms, so it changes as permissions are
        // toggled.
        RoleAppBadge(perms, management) // seçimin məhsula tasiri canlı görünür

        if (hasNames) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DField(wt("role_name") + " (AZ)", nameAz, { nameAz = it }, Modifier.weight(1f))
            DField(wt("role_name") + " (EN)", nameEn, { nameEn = it }, Modifier.weight(1f))
            DField(wt("role_name") + " (RU)", nameRu, { nameRu = it }, Modifier.weight(1f))
        }

        // icazə qrupları
        AccGrid(groups, minCol = 210.dp, rowPad = 12.dp, content = { RolesScreenRoleSheetClosure3x2(permsState)(it) })
        // The three numeric fields share the row equally and are bottom-aligned.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("roles_disc_pct"), discPct, { discPct = it }, Modifier.weight(1f), numeric = true)
            DField(wt("roles_disc_amount"), discAmount, { discAmount = it }, Modifier.weight(1f), numeric = true)
            DField(wt("roles_wo_limit"), woLimit, { woLimit = it }, Modifier.weight(1f), numeric = true)
        }
        // Both hint texts are joined with a space into one line.
        AccHint("${wt("roles_disc_hint")} ${wt("roles_wo_hint")}")
    }
}

/*
 * Lets a user pick a menu group from a picker, create one inline, and rename or delete groups in a
 * management sheet, all through the shared MGroups object. MGroupPicker and MGroupsManageSheet
 * each call MGroups.load on first composition and read MGroups.canonical, options and list while
 * composing. Both open MGroupNameSheet to name a group. Its OK button sets busy, clears the error
 * and launches the save in that sheet's coroutine scope, passing the id, callback and state
 * holders. The manage sheet keeps a changed flag and hands it back to the caller when closed.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.launch

/**
 * Sentinel compared by equality against the option chosen in the picker.
 */
private const val NEW_GROUP = "\u0001new"

@Composable
fun MGroupPicker(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    label: String = wt("mg_label"),
) {
    // Keyed on Unit, so load runs once each time the picker enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { MGroups.load() }
    // Flag for the naming sheet; it is reset on both close and save, so the sheet disappears
    // either way.
    val asking = remember { mutableStateOf(false) }

    // The canonical form is both shown as selected and passed to options, so the option list is
    // built around the current selection.
    val current = MGroups.canonical(value)
    // Le sentinel NEW_GROUP ouvre une modale de nommage au lieu d'être transmis à onChange.
    DPicker(
        label = label,
        options = MGroups.options(current),
        value = current,
        onChange = { name ->
            if (name == NEW_GROUP) asking.value = true else onChange(name)
        },
        modifier = modifier,
        width = width,
    )

    // On save the new name goes straight to the caller's onChange, as if it had been picked from
    // the list.
    if (asking.value) {
        MGroupNameSheet(
            title = wt("mg_new"),
            initial = "",
            onClose = { asking.value = false },
            onSaved = { name ->
                asking.value = false
                onChange(name)
            },
        )
    }
}

/** Modale de nommage d'un groupe (création OU renommage), affichée dans un DSheet. */
@Composable
private fun MGroupNameSheet(
    title: String,
    initial: String,
    id: Int? = null,
    onClose: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // The scope belongs to this sheet's composition, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Seeded from initial only once; remember has no key, so a later change to initial does not
    // reset the typed text.
    val name = remember { mutableStateOf(initial) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Drops a leading plus sign and surrounding spaces; for example "+ New" becomes "New".
    val header = title.removePrefix("+").trim()

    // OK stays disabled while the name is blank. The launched block gets the id (null when
    // creating), onSaved and the name, busy and error holders.
    DSheet(
        header = header,
        onClose = onClose,
        onOk = {
            busy.value = true
            error.value = null
            scope.launch(block = MenuGroupsMGroupNameSheetClosure1x1x1(id, onSaved, name, busy, error))
        },
        width = 420.dp,
        busy = busy.value,
        okEnabled = name.value.isNotBlank(),
        error = error.value,
    ) {
        // Every edit is cut to its first 60 characters, so longer pasted text is truncated rather
        // than rejected.
        DField(
            label = wt("mg_name_prompt"),
            value = name.value,
            onChange = { name.value = it.take(60) },
        )
    }
}

/**
 * Gestion (création/renommage/suppression) des groupes nommés.
 */
@Composable
fun MGroupsManageSheet(onClose: ((changed: Boolean) -> Unit)? = null, onDismiss: ((changed: Boolean) -> Unit)? = null) {
    // This local shadows the parameter. A given onClose wins, else onDismiss, else a no-op, so the
    // body can call onClose without null checks.
    val onClose: (Boolean) -> Unit = onClose ?: onDismiss ?: {}
    val scope = rememberCoroutineScope()
    // Set when a rename is saved and also handed to the delete block; it is reported to the caller
    // when the sheet closes.
    val changed = remember { mutableStateOf(false) }
    // editing and deleting hold the target group, with null meaning that dialog is hidden.
    val editing = remember { mutableStateOf<MGroup?>(null) }
    val adding = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<MGroup?>(null) }
    LaunchedEffect(Unit) { MGroups.load() }

    DSheet(
        header = wt("mg_title"),
        onClose = { onClose(changed.value) },
        width = 520.dp,
        toolbar = {
            DButton(wt("mg_new")) { adding.value = true }
        },
    ) {
        Text(
            wt("mg_hint"),
            style = inter(12.5.sp, color = NQ.gray),
        )
        // With no groups, only the hint and this message show.
        if (MGroups.list.isEmpty()) {
            Text(
                wt("mg_empty"),
                style = inter(13.sp, color = NQ.gray),
            )
        }
        // Each row's buttons capture that row's g, so edit and delete act on the group shown
        // beside them.
        MGroups.list.forEach { g ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    g.name,
                    style = inter(13.5.sp, FontWeight.Medium, NQ.black),
                    modifier = Modifier.weight(1f),
                )
                DIconButton(Icons.Outlined.Edit, wt("mg_rename")) { editing.value = g }
                DIconButton(Icons.Outlined.Delete, wt("mg_delete"), color = NQ.red) { deleting.value = g }
            }
            HorizontalDivider(color = NQ.border)
        }
    }

    // Saving a new group here only closes the naming sheet; changed is left as it is.
    if (adding.value) {
        MGroupNameSheet(
            title = wt("mg_new"),
            initial = "",
            onClose = { adding.value = false },
            onSaved = { adding.value = false },
        )
    }

    // Passes the group's id and current name. A save closes the sheet, marks changed and shows a
    // toast.
    editing.value?.let { g ->
        MGroupNameSheet(
            title = wt("mg_rename"),
            initial = g.name,
            id = g.id,
            onClose = { editing.value = null },
            onSaved = {
                editing.value = null
                changed.value = true
                Toast.show(wt("mg_renamed"))
            },
        )
    }

    // Confirming clears the dialog first, then launches the delete in this sheet's scope with the
    // group and the changed holder.
    deleting.value?.let { g ->
        DConfirm(
            title = wt("mg_delete"),
            message = wt("mg_delete_confirm", g.name),
            confirm = wt("mg_delete"),
            danger = true,
            onCancel = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                scope.launch(block = MenuGroupsMGroupsManageSheetClosure8x2x1x1(g, changed))
            },
        )
    }
}

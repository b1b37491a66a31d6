package az.noqta.desktop.staff.ui.tech

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterTransport
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edits a local copy of the printer, and nothing leaves the dialog until Save or Test passes the
 * current copy out. Delete and dismiss only call back.
 */
@Composable
private fun PrinterDialog(
    initial: PrinterConfig,
    departments: List<String>,
    onSave: (PrinterConfig) -> Unit,
    onDelete: () -> Unit,
    onTest: (PrinterConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    // A printer of an unknown type starts on LAN with a cleared address.
    var edit by remember {
        mutableStateOf(if (initial.type == "lan" || initial.type == "usb") initial else initial.copy(type = "lan", address = ""))
    }
    // Printers installed on this machine, loaded in the background whenever
    // the USB type is chosen.
    var installed by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the type, so the installed list reloads each time USB is chosen again. It runs on
    // the IO dispatcher to keep the query off the UI thread. Switching to LAN leaves the last list
    // in memory without showing it.
    LaunchedEffect(edit.type) {
        if (edit.type == "usb") installed = withContext(Dispatchers.IO) { PrinterTransport.installedPrinters() }
    }
    // Save needs both a name and an address. Test needs only the address, so an unnamed printer
    // can still be tried.
    val valid = edit.name.isNotBlank() && edit.address.isNotBlank()
    SDialog(
        title = edit.name.ifBlank { tr("tech_printers") },
        onDismiss = onDismiss,
        primary = tr("printer_save"),
        onPrimary = { if (valid) onSave(edit) },
        primaryEnabled = valid,
        width = 600.dp,
        extraActions = {
            DButton(
                tr("printer_test"),
                Icons.Outlined.PlayArrow,
                enabled = edit.address.isNotBlank(),
                onClick = { onTest(edit) },
            )
            DButton(tr("delete"), Icons.Outlined.Delete, BtnKind.Ghost, onClick = onDelete)
        },
    ) {
        DField(tr("printer_name"), edit.name, { edit = edit.copy(name = it) }, Modifier.fillMaxWidth())
        Seg(
            listOf("lan" to tr("printer_type_lan"), "usb" to tr("desk_staff_printer_usb")),
            edit.type,
            onChange = { edit = edit.copy(type = it, address = if (it == edit.type) edit.address else "") },
        )
        if (edit.type == "lan") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The address is trimmed on every keystroke, so it never keeps surrounding spaces.
                DField("IP", edit.address, { edit = edit.copy(address = it.trim()) }, Modifier.weight(1f), placeholder = "192.168.1.199")
                DField(tr("printer_port"), edit.port.toString(), {
                    // Only digits are kept, up to five, and an empty result falls back to 9100.
                    // "91a00" gives 9100, "123456" gives 12345, and clearing the field snaps it
                    // back to 9100.
                    val p = it.filter { c -> c.isDigit() }.take(5).toIntOrNull() ?: 9100
                    edit = edit.copy(port = p)
                }, Modifier.width(110.dp), numeric = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("desk_staff_printer_usb_hint"), style = inter(12.5.sp, color = NQ.gray))
                if (installed.isEmpty()) Text(
                    tr("desk_staff_printer_usb_none"),
                    style = inter(12.5.sp, color = NQ.gray),
                )
                installed.forEach { name ->
                    val selected = name == edit.address
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (selected) NQ.teal50 else NQ.grayLight)
                            .clickable {
                                // Picking a printer also renames the entry, but only while the
                                // name is still the default one. A name the user typed is kept.
                                edit = edit.copy(
                                    address = name,
                                    name = if (edit.name == tr("printer_default_name")) name else edit.name,
                                )
                            }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Print, null, Modifier.size(18.dp), tint = if (selected) NQ.tealDark else NQ.gray)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            name,
                            style = inter(13.5.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal, NQ.black),
                        )
                    }
                }
                DButton(tr("printer_usb_refresh"), Icons.Outlined.Refresh, BtnKind.Ghost,
                    onClick = { installed = PrinterTransport.installedPrinters() })
            }
        }
        Text(tr("printer_lang"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
        // Choosing TSPL turns precheck and runner off and labels on.
        Seg(
            listOf("escpos" to "ESC/POS", "tspl" to tr("printer_lang_tspl")),
            edit.lang,
            onChange = { l ->
                edit = edit.copy(
                    lang = l,
                    precheck = if (l == "tspl") false else edit.precheck,
                    runner = if (l == "tspl") false else edit.runner,
                    labels = if (l == "tspl") true else edit.labels,
                )
            },
        )
        // Paper width and the precheck and runner roles only apply to ESC/POS, so they are hidden
        // for TSPL.
        if (edit.lang != "tspl") {
            Text(tr("printer_paper"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            Seg(listOf(58 to "58 mm", 80 to "80 mm"), edit.paperMm, onChange = { edit = edit.copy(paperMm = it) })
            DCheck(tr("printer_role_precheck"), edit.precheck, {
                // Precheck and runner exclude labels. Turning either on clears labels, and turning
                // labels on clears both, so this dialog never sets a label role alongside them.
                edit = edit.copy(precheck = it, labels = if (it) false else edit.labels)
            })
            DCheck(tr("printer_role_runner"), edit.runner, {
                edit = edit.copy(runner = it, labels = if (it) false else edit.labels)
            })
        }
        DCheck(tr("printer_role_labels"), edit.labels, {
            edit = edit.copy(
                labels = it,
                precheck = if (it) false else edit.precheck,
                runner = if (it) false else edit.runner,
            )
        })
        Text(tr("printer_labels_hint"), style = inter(12.sp, color = NQ.gray))
        // The label size is stored per printer.
        if (edit.labels || edit.lang == "tspl") {
            Text(tr("printer_label_size"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // The selected key is built as "WxH" from the stored size. A size outside these four
            // options leaves no segment selected. "58x40" splits into labelWmm = 58 and labelHmm =
            // 40.
            Seg(
                listOf(
                    "40x30" to "40×30", "58x40" to "58×40", "60x40" to "60×40", "30x20" to "30×20",
                ),
                "${edit.labelWmm}x${edit.labelHmm}",
                onChange = { k ->
                    val (w, h) = k.split("x").map { it.toInt() }
                    edit = edit.copy(labelWmm = w, labelHmm = h)
                },
            )
        }
        // Departments are only shown for runner or label printers. A hidden selection is still
        // kept in the edit and saved with it.
        if (edit.runner || edit.labels) {
            Text(tr("printer_departments_hint"), style = inter(12.sp, color = NQ.gray))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                departments.forEach { dep ->
                    val on = dep in edit.departments
                    val bg by animateColorAsState(if (on) NQ.teal else NQ.grayLight)
                    val fg by animateColorAsState(if (on) Color.White else NQ.gray)
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp))
                            .background(bg)
                            .clickable {
                                edit = edit.copy(
                                    departments = if (on) edit.departments - dep else edit.departments + dep,
                                )
                            }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) { Text(dep, style = inter(12.5.sp, FontWeight.Medium, fg)) }
                }
            }
        }
        // Order types apply to every printer role, so this section is always shown.
        Text(tr("printer_order_types_hint"), style = inter(12.sp, color = NQ.gray))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "delivery" to tr("order_type_delivery"),
                "dine_in" to tr("order_type_dine_in"),
                "pickup" to tr("order_type_pickup"),
                "self_service" to tr("order_type_self_service"),
            ).forEach { (type, label) ->
                val on = type in edit.orderTypes
                val bg by animateColorAsState(if (on) NQ.amber else NQ.grayLight)
                val fg by animateColorAsState(if (on) Color.White else NQ.gray)
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp))
                        .background(bg)
                        .clickable {
                            // Clicking a chip toggles membership. Adding a type already present
                            // leaves the collection unchanged.
                            edit = edit.copy(
                                orderTypes = if (on) edit.orderTypes - type else edit.orderTypes + type,
                            )
                        }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                ) { Text(label, style = inter(12.5.sp, FontWeight.Medium, fg)) }
            }
        }
    }
}

/*
 * Builds the technical settings area of the staff desktop app. It covers a PIN gate, a menu of
 * links, and sub-screens for printers, the hub connection and this PC's devices. TechMenuScreen
 * holds the open sub-screen in a single nullable string key: menu rows set the key, and each
 * sub-screen's back action clears it to null. Printer settings are kept in a list loaded from and
 * saved to PrinterStore. PrintersScreen owns that list and a nullable "editing" state, and any
 * non-null value in that state shows PrinterDialog. The hub and device screens read their state
 * from shared objects such as HubLocator, HubHost, CashDrawer and FiscalCoordinator, and write it
 * back to them.
 */
package az.noqta.desktop.staff.ui.tech

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.outlined.OpenInBrowser
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.printing.CashDrawer
import az.noqta.desktop.staff.ui.display.CustomerDisplay
import az.noqta.desktop.staff.ui.order.openWeb0
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.printing.MenuGroup
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.printing.PrinterTransport
import az.noqta.desktop.staff.ui.EmptyText
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.fiscal.FiscalScreen
import az.noqta.desktop.staff.ui.hub.HubScreen
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Texniki" — the technical panel, gated behind a PIN unless the session is an
 *  owner or a manager with full access. */
@Composable
fun TechMenuScreen(session: Session, branchId: Int) {
    // Owners, and managers with full access, skip the PIN entirely. Every other session must pass
    // PinGate, unless TechUnlock already reports that the panel is open.
    val trusted = session.isOwner() || (session.isManager && session.managerFullAccess)
    // remember computes this once, on first composition, so a later change to the session or to
    // TechUnlock does not lock or unlock a screen that is already shown.
    var unlocked by remember { mutableStateOf(trusted || TechUnlock.isOpen()) }
    // The 'qa.techsub' system property opens a sub-screen directly
    // (fiscal | printers | hubconnect | hub | devices).
    var sub by remember { mutableStateOf<String?>(System.getProperty("qa.techsub")) }
    // While the panel is locked, only the PIN gate is drawn. On success the gate records the
    // unlock in TechUnlock, which the initial check reads on the next entry, and then flips the
    // local flag so that this composable recomposes into the menu.
    if (!unlocked) {
        PinGate(branchId) { TechUnlock.open(); unlocked = true }
        return
    }
    // Each known key draws its sub-screen and returns early, so the menu below is not drawn at the
    // same time. Each back callback resets the key to null, which brings the menu back. Any other
    // key, such as an unknown system property value, falls through and shows the menu.
    when (sub) {
        "fiscal" -> { FiscalScreen(branchId) { sub = null }; return }
        "printers" -> { PrintersScreen(branchId) { sub = null }; return }
        "hubconnect" -> { HubConnectScreen(branchId) { sub = null }; return }
        "hub" -> { HubScreen(session, branchId) { sub = null }; return }
        "devices" -> { DeviceSettingsScreen(branchId, { sub = null }); return }
    }
    // The main menu: a top bar, then a width-capped scroll area that holds the integration links
    // and the web panel link.
    Column(Modifier.fillMaxSize().background(NQ.bg), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        StaffTopBar(tr("tech_title"))
        DScroll(Modifier.widthIn(max = 760.dp)) {
            // Menu rows that open the sub-screens above.
            DCard(padding = 6.dp) { IntegrationsMenuSection(session) { sub = it } }
            Text(tr("tech_integrations"), style = inter(15.sp, FontWeight.SemiBold, NQ.black))
            DCard(padding = 6.dp) { TechPanelCard() }
        }
    }
}

// A clickable menu row: icon tile, title with subtitle, and a trailing chevron; highlighted on hover.
@Composable
internal fun TechLink(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // A single interaction source feeds both hoverable and clickable, so the hover flag reflects
    // pointer-over state for the whole row.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    // The click indication is null, so the grey hover background is the only visual feedback. The
    // hand cursor and the rounded clip apply to the whole row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (hover) NQ.grayLight else Color.Transparent)
            .hoverable(src)
            .clickable(src, null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon)
        // weight(1f) lets the text column take the remaining width, which pushes the chevron to
        // the far right edge whatever the title length.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, style = inter(14.5.sp, FontWeight.SemiBold, NQ.black))
            Text(subtitle, style = inter(12.5.sp, color = NQ.gray))
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = NQ.faint)
    }
}

// PIN screen: draws the title bar, the PIN prompt, the input field, the error text and the keypad.
@Composable
private fun PinGate(branchId: Int, onUnlocked: () -> Unit) {
    // The verify call runs in this composition-bound scope, so leaving the screen cancels a check
    // that is still pending.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Shared by the text field's submit action and the keypad's OK key. A blank PIN is ignored,
    // and so is any press while a check is already running, so one check runs at a time.
    fun submit() {
        if (pin.isBlank() || busy) return
        busy = true; error = null
        scope.launch {
            // Any exception from the verify call becomes false, so a network error shows the same
            // "invalid PIN" message as a wrong PIN. The PIN is trimmed before it is sent.
            val ok = runCatching { AuthRepository.verifyManagerPin(branchId, pin.trim()) }.getOrDefault(false)
            busy = false
            // On failure the entered PIN is cleared, so the next attempt starts from an empty
            // field.
            if (ok) onUnlocked() else { error = tr("err_pin_invalid"); pin = "" }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(NQ.bg), verticalArrangement = Arrangement.Top) {
        StaffTopBar(tr("tech_title"))
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.width(320.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(56.dp).background(NQ.teal50, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Lock, null, tint = NQ.tealDark) }
                Text(
                    tr("tech_pin_prompt"),
                    style = inter(16.sp, FontWeight.SemiBold, NQ.black),
                    textAlign = TextAlign.Center,
                )
                // Typing clears the previous error, so the red message disappears as soon as the
                // user starts a new attempt.
                DInput(
                    value = pin, onValueChange = { pin = it; error = null },
                    password = true,
                    modifier = Modifier.fillMaxWidth(),
                    onSubmit = ::submit,
                )
                error?.let { Text(it, style = inter(13.sp, color = NQ.red), textAlign = TextAlign.Center) }

                // Numeric keypad.
                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "back", "0", "OK")
                // The 12 keys are chunked into four rows of three: 1–3, 4–6, 7–9, and then back,
                // 0, OK.
                keys.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { k ->
                            val ok = k == "OK"
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .background(if (ok) NQ.orange else NQ.white)
                                    .border(1.dp, if (ok) NQ.orange else NQ.border, CircleShape)
                                    .clickable(enabled = !busy) {
                                        // Back removes the last character (dropLast on an empty
                                        // PIN leaves it empty), OK submits, and every other key
                                        // appends its digit. All keys are disabled while busy.
                                        when (k) {
                                            "back" -> { error = null; pin = pin.dropLast(1) }
                                            "OK" -> submit()
                                            else -> pin += k
                                        }
                                    }
                                    .pointerHoverIcon(PointerIcon.Hand),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The back key shows a backspace icon, and the others show their
                                // label. OK uses a smaller font on the accent fill.
                                when {
                                    k == "back" -> Icon(Icons.AutoMirrored.Outlined.Backspace, tr("back"), tint = NQ.text2)
                                    else -> Text(
                                        k,
                                        style = inter(if (ok) 16.sp else 24.sp, FontWeight.SemiBold,
                                            if (ok) NQ.onAccent else NQ.black),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists the saved printers and edits them through PrinterDialog. Every add, edit or delete
 * replaces the in-memory list and writes it through PrinterStore at once.
 */
@Composable
fun PrintersScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Loaded synchronously on first composition. After that, save() keeps this state and the store
    // in step.
    var printers by remember { mutableStateOf(PrinterStore.load()) }
    val editingState = remember { mutableStateOf<PrinterConfig?>(null) }
    // Delegated view of editingState. The same MutableState object is handed to each printer card,
    // so a card can open the dialog by writing to it.
    var editing by editingState
    var menuGroups by remember { mutableStateOf(emptyList<String>()) }
    var listedGroups by remember { mutableStateOf(emptyList<String>()) }

    // Updates the screen state before persisting, so the list redraws even though
    // PrinterStore.save is called on the same call path.
    fun save(list: List<PrinterConfig>) {
        printers = list
        PrinterStore.save(list)
    }

    // Bölmə seçimləri üçün menyu şöbələrini və menyu qruplarını yüklə.
    LaunchedEffect(Unit) {
        (StaffNet.repository.menuList(branchId.toString()) as? ApiResult.Success)?.data
            ?.mapNotNull { it.department?.trim()?.takeIf(String::isNotEmpty) }
            ?.let { menuGroups = it }
        (StaffNet.repository.menuGroupList() as? ApiResult.Success)?.data
            ?.map { it.name }?.let { listedGroups = it }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("tech_printers"), onBack = onBack) {
            // Opens the dialog on a fresh PrinterConfig. Because its id is not in the list, Save
            // appends it instead of replacing an entry.
            DButton(tr("printer_add"), Icons.Outlined.Add, kind = BtnKind.Primary) { editing = PrinterConfig(name = tr("printer_default_name")) }
        }
        DScroll(Modifier.widthIn(max = 860.dp)) {
            Text(tr("printers_lead"), style = inter(13.sp, color = NQ.gray))
            // An empty list shows placeholder text, but the add button in the top bar stays
            // available.
            if (printers.isEmpty()) EmptyText(tr("desk_staff_empty"))
            for (p in printers) {
                DCard {
                    printerCard(scope, p, editingState)
                }
            }
        }
    }

    // The dialog is shown only while editing is non-null. Each of save, delete and dismiss sets it
    // back to null, which closes the dialog.
    editing?.let { p ->
        val groups = MenuGroup.chips(listedGroups, menuGroups, p.departments)
        PrinterDialog(p, groups, { c ->
            save(if (printers.any { it.id == c.id }) printers.map { if (it.id == c.id) c else it } else printers + c); editing = null
        }, {
            // Silmə: bu printeri siyahıdan çıxar və dialoqu bağla.
            save(printers.filterNot { it.id == p.id }); editing = null
        }, { c -> testPrinter(scope, c) }) { editing = null }
    }
}

/**
 * Edits a copy of one PrinterConfig. Nothing is written until Save passes the edited copy to
 * onSave. Test sends the current unsaved copy to onTest.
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
        // Any type other than "lan" or "usb" is turned into LAN with an empty address. The user
        // must then enter an IP address before Save is enabled.
        mutableStateOf(if (initial.type == "lan" || initial.type == "usb") initial else initial.copy(type = "lan", address = ""))
    }
    // Printers installed on this machine, loaded in the background whenever
    // the USB type is chosen.
    var installed by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the type, so switching to USB loads the installed printer list off the UI thread
    // each time. Switching back to LAN leaves the last list in memory.
    LaunchedEffect(edit.type) {
        if (edit.type == "usb") installed = withContext(Dispatchers.IO) { PrinterTransport.installedPrinters() }
    }
    // Save is enabled, and it also re-checks, only when both the name and the address are
    // non-blank. Test needs only the address.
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
        // Changing the type clears the address, because an IP address and a USB printer name are
        // not interchangeable. Reselecting the current type keeps the address.
        Seg(
            listOf("lan" to tr("printer_type_lan"), "usb" to tr("desk_staff_printer_usb")),
            edit.type,
            onChange = { edit = edit.copy(type = it, address = if (it == edit.type) edit.address else "") },
        )
        if (edit.type == "lan") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DField("IP", edit.address, { edit = edit.copy(address = it.trim()) }, Modifier.weight(1f), placeholder = "192.168.1.199")
                DField(tr("printer_port"), edit.port.toString(), {
                    // Non-digits are removed and at most five digits are kept. An empty or
                    // unparseable result falls back to 9100. For example, typing "91a00" gives
                    // 9100, and clearing the field also gives 9100.
                    val p = it.filter { c -> c.isDigit() }.take(5).toIntOrNull() ?: 9100
                    edit = edit.copy(port = p)
                }, Modifier.width(110.dp), numeric = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("desk_staff_printer_usb_hint"), style = inter(12.5.sp, color = NQ.gray))
                // The empty message also shows before the background load finishes, because the
                // list starts empty.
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
                                // Picking a USB printer sets it as the address. It also copies the
                                // printer's name into the name field, but only while the name is
                                // still the default placeholder, so a name the user typed is kept.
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
                // Reloads the installed printer list directly in the click handler, not on the IO
                // dispatcher.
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
                    language = l,
                    precheck = if (l == "tspl") false else edit.precheck,
                    runner = if (l == "tspl") false else edit.runner,
                    labels = if (l == "tspl") true else edit.labels,
                )
            },
        )
        // Paper width and the receipt roles apply only to ESC/POS printers.
        if (edit.lang != "tspl") {
            Text(tr("printer_paper"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            Seg(listOf(58 to "58 mm", 80 to "80 mm"), edit.paperMm, onChange = { edit = edit.copy(paperMm = it) })
            // Precheck and labels are mutually exclusive. Turning precheck on clears labels, and
            // turning it off leaves labels as they are.
            DCheck(tr("printer_role_precheck"), edit.precheck, {
                edit = edit.copy(precheck = it, labels = if (it) false else edit.labels)
            })
            DCheck(tr("printer_role_runner"), edit.runner, {
                edit = edit.copy(runner = it, labels = if (it) false else edit.labels)
            })
        }
        // Turning labels on clears both precheck and runner. For example, with runner on, checking
        // labels gives runner false and labels true.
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
            // The selected key is built as width "x" height, for example "58x40". If the stored
            // size is not one of the four options, no segment appears selected.
            Seg(
                listOf(
                    "40x30" to "40×30", "58x40" to "58×40", "60x40" to "60×40", "30x20" to "30×20",
                ),
                "${edit.labelWmm}x${edit.labelHmm}",
                onChange = { k ->
                    val (w, h) = k.split("x").map { it.toInt() }
                    edit = edit.copy(labelW = w, labelH = h)
                },
            )
        }
        // Department routing is shown only for the runner or label roles. A precheck-only printer
        // has no department filter here.
        if (edit.runner || edit.labels) {
            Text(tr("printer_departments_hint"), style = inter(12.sp, color = NQ.gray))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                departments.forEach { dep ->
                    val on = dep in edit.departments
                    // The chip colours animate between their on and off states instead of
                    // switching instantly.
                    val bg by animateColorAsState(if (on) NQ.teal else NQ.grayLight)
                    val fg by animateColorAsState(if (on) Color.White else NQ.gray)
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp))
                            .background(bg)
                            .clickable {
                                // The chip toggles: if the department is already in the list it is
                                // removed, otherwise it is appended.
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
        Text(tr("printer_order_types_hint"), style = inter(12.sp, color = NQ.gray))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "delivery" to tr("order_type_delivery"),
                "dine_in" to tr("order_type_dine_in"),
                "pickup" to tr("order_type_pickup"),
                "self_service" to tr("order_type_self_service"),
            ).forEach { (type, label) ->
                val on = type in edit.orderTypes.orEmpty()
                val bg by animateColorAsState(if (on) NQ.amber else NQ.grayLight)
                val fg by animateColorAsState(if (on) Color.White else NQ.gray)
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp))
                        .background(bg)
                        .clickable {
                            edit = edit.copy(
                                orderTypes = if (on) edit.orderTypes.orEmpty() - type else edit.orderTypes.orEmpty() + type,
                            )
                        }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                ) { Text(label, style = inter(12.5.sp, FontWeight.Medium, fg)) }
            }
        }
    }
}

/**
 * Lets a manual hub address be entered, probed and saved. It also shows whether a hub is
 * reachable, and whether this PC runs the hub for this same branch.
 */
@Composable
fun HubConnectScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    // Both are observed flows, so the status text and the self-hub notice update without leaving
    // the screen.
    val viaHub by HubLocator.reachable.collectAsState()
    val ownHub by HubHost.state.collectAsState()

    var saved by remember { mutableStateOf(HubLocator.manualAddress()) }
    // The stored address is shown without the ":8765" suffix. If no address is stored, the field
    // starts empty.
    var text by remember { mutableStateOf(saved?.removeSuffix(":8765") ?: "") }
    // The text and a success flag. The flag picks the notice style, and the notice takes its
    // inverse.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Yalnız rəqəm, nöqtə və iki-nöqtə; ən çox 21 simvol.
    fun onChange(v: String) {
        text = v.filter { it.isDigit() || it == '.' || it == ':' }.take(21)
        message = null
    }

    // Yazılan ünvanı portla birlikdə saxlayır.
    fun checkAndSave() {
        scope.launch {
            // An empty field or an address that cannot be normalized fails before busy is set, so
            // the button never shows a spinner for these cases.
            if (text.isBlank()) { message = tr("hub_connect_err_empty_ip") to false; return@launch }
            val address = HubLocator.normalizeAddress(text) ?: run { message = tr("hub_connect_bad") to false; return@launch }
            busy = true
            // Only an address the hub answered is stored; a failed probe keeps the saved one.
            val ok = withContext(Dispatchers.IO) { HubLocator.check(address, branchId) }
            if (ok) {
                HubLocator.setManualAddress(address)
                saved = address
                // On success the field is cleared, because the saved address is now shown in the
                // row below. On failure the typed text stays so the user can correct it.
                text = ""
            }
            message = (if (ok) tr("hub_connect_ok") else tr("hub_connect_fail")) to ok
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("hub_connect_title"), onBack = onBack)
        DScroll(Modifier.widthIn(max = 640.dp)) {
            DCard {
                Text(tr("hub_server_title"), style = inter(16.sp, FontWeight.Bold, NQ.text2))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("hub_server_status"), Modifier.weight(1f), style = inter(11.sp, FontWeight.SemiBold, NQ.gray))
                    Text(if (viaHub) tr("hub_status_on") else tr("hub_status_off"), style = inter(11.sp, FontWeight.SemiBold, NQ.text2))
                }
                Text(if (viaHub) tr("hub_server_on_desc") else tr("hub_server_off_desc"),
                    style = inter(13.5.sp, color = NQ.text2))
            }
            Text(tr("hub_connect_intro"), style = inter(13.5.sp, color = NQ.text2))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DField(
                    label = tr("hub_connect_address"),
                    value = text,
                    onValueChange = ::onChange,
                    placeholder = "192.168.1.20",
                    modifier = Modifier.weight(1f),
                )
                DButton(
                    tr("hub_connect_check"), Icons.Outlined.NetworkCheck, BtnKind.Teal,
                    enabled = text.isNotBlank(), busy = busy,
                    onClick = { checkAndSave() },
                )
            }
            // Shown only when the hub running locally serves this same branch.
            if (ownHub.running && ownHub.branchId == branchId) {
                DNotice(tr("hub_connect_self"), false)
            }
            message?.let { (msg, ok) -> DNotice(msg, !ok) }
            saved?.let { addr ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(tr("hub_connect_saved", addr), Modifier.weight(1f), style = inter(13.sp, color = NQ.gray))
                    // Clears the stored address both in HubLocator and on screen, and also removes
                    // any result message.
                    DButton(tr("hub_connect_clear"), kind = BtnKind.Ghost, onClick = {
                        HubLocator.setManualAddress(null); saved = null; text = ""; message = null
                    })
                }
            }
        }
    }
}

/**
 * Runs a test print in the given scope. Only a successful outcome produces a toast; any other
 * outcome shows nothing here.
 */
internal fun testPrinter(scope: CoroutineScope, p: PrinterConfig) {
    scope.launch {
        val outcome = PrintService.test(p)
        if (outcome.ok) Toast.show(tr("printer_test_ok"))
    }
}

/**
 * Draws one printer's card content inside the current column. It receives the same MutableState
 * that drives PrinterDialog in PrintersScreen, so a write to that state opens the dialog for the
 * printer.
 */
@Composable
private fun ColumnScope.printerCard(scope: CoroutineScope, p: PrinterConfig, editing: MutableState<PrinterConfig?>) =
    TechMenuScreenPrintersScreenClosure2x2x1x1(scope, p, editing).invoke(this)

/** The links of the tech menu; [onPick] gets the sub-screen's key. */
@Composable
private fun ColumnScope.IntegrationsMenuSection(session: Session, onPick: (String) -> Unit) {
    // Adapts the onPick callback to the MutableState interface. Every assignment to value,
    // including one made through the component2 setter, calls onPick with the key. The value field
    // is a plain property, not snapshot state, so writing it does not cause a recomposition by
    // itself. The object is rebuilt only when onPick changes.
    val pick = remember(onPick) { object : MutableState<String> {
        override var value: String = ""
            set(v) { field = v; onPick(v) }
        override fun component1() = value
        override fun component2(): (String) -> Unit = { value = it }
    } }
    TechMenuScreenTechMenuScreenClosure13x1x1(session, pick).invoke(this)
}

/** The web panel, where the rest of the venue's settings live. */
@Composable
private fun ColumnScope.TechPanelCard() =
    TechLink(tr("tech_panel"), "venue-panel.example/panel", Icons.Outlined.OpenInBrowser) { openWeb0("https://venue-panel.example/panel") }

/** Devices of this PC: the customer display and the cash drawer. */
@Composable
fun DeviceSettingsScreen(branchId: Int, onBack: () -> Unit) {
    // These states are passed down as MutableState, so the child cards can read and overwrite
    // them. Each is read once, when the screen first appears.
    val screens = remember { mutableStateOf(CustomerDisplay.screens()) }
    val auto = remember { mutableStateOf(CashDrawer.autoOn(branchId)) }
    val via = remember { mutableStateOf(CashDrawer.via(branchId)) }
    var fiscalOn by remember { mutableStateOf(false) }
    // Starts as false and is loaded per branch. An exception also leaves it false, so the drawer
    // card first draws as if fiscal were off.
    LaunchedEffect(branchId) { fiscalOn = runCatching { FiscalCoordinator.isEnabled(branchId) }.getOrDefault(false) }
    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("desk_dev_title"), onBack = onBack)
        DScroll(Modifier.widthIn(max = 760.dp)) {
            DCard(title = tr("desk_cdisp_title")) { DeviceSettingsCardContent(screens) }
            DCard(title = tr("desk_drawer_title")) {
                DeviceSettingsDeviceSettingsScreenClosure2x1x1(CashDrawer.receiptPrinter(), fiscalOn, branchId, auto, via).invoke(this)
            }
        }
    }
}

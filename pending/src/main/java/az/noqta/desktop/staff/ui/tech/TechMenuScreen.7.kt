package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AVTOMATİK düymə — avadanlığı öyrənir, nəticəni göstərir. */
@Composable
private fun DrawerScanner(onAutoDetect: () -> Unit) {
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    var ok by remember { mutableStateOf(false) }

    // The result is read from DrawerStore after onAutoDetect returns, so detection has to finish
    // inside the callback. A null entry shows the "none" note in the danger colour, and any stored
    // entry shows the success note.
    Button(
        onClick = {
            busy = true
            note = ""
            onAutoDetect()
            busy = false
            val found = DrawerStore.get()
            ok = found != null
            note = if (found != null) tr("drawers_auto_ok")
            else tr("drawers_auto_none")
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (busy) "…" else tr("drawers_auto_detect"))
    }
    if (note.isNotEmpty()) {
        Spacer(Modifier.size(8.dp))
        Text(note, style = NoqtaText.Body, color = if (ok) NoqtaColors.Success else NoqtaColors.Danger)
    }
}

@Composable
private fun Forbidden(onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        Text(tr("tech_menu_title"), style = NoqtaText.Title1, color = NoqtaColors.TextPrimary)
        Spacer(Modifier.size(20.dp))
        Text(
            tr("tech_menu_forbidden"),
            style = NoqtaText.Body, color = NoqtaColors.Warning
        )
        Spacer(Modifier.size(16.dp))
        Button(onClick = onBack) { Text(tr("back")) }
    }
}

// --------------------------------------------------------------------------------------------
// Printers
// --------------------------------------------------------------------------------------------

@Composable
fun PrintersScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The list is loaded once per composition entry and then kept in this state. Every change goes
    // through savePrinters, so the screen and PrinterStore hold the same list.
    val printers = remember { mutableStateOf(PrinterStore.load()) }
    val editing = remember { mutableStateOf<PrinterConfig?>(null) }
    val listedGroups = remember { mutableStateOf<List<String>>(emptyList()) }
    val installed = remember {
        mutableStateOf(PrintService.installedPrinters())
    }
    // GB paneli yalnız "Noqta" brend etiketində göstərilir.
    val gbPanel = BrandConfig.current.brandLabel.equals("Noqta", ignoreCase = true)

    Column(
        Modifier.fillMaxSize().background(NoqtaColors.Background).padding(24.dp)
    ) {
        TopBar(tr("tech_printers"), onBack)
        Spacer(Modifier.size(16.dp))
        Text(tr("printers_info"), style = NoqtaText.Body, color = NoqtaColors.TextSecondary)
        Spacer(Modifier.size(12.dp))

        PeripheralsCard(printers, editing, listedGroups, installed)
        Spacer(Modifier.size(12.dp))

        DrawerDebugCard()
        if (gbPanel) {
            Spacer(Modifier.size(12.dp))
            DrawerSettingsCard()
        }
        Spacer(Modifier.size(12.dp))

        Row(
            Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("printers_list"), style = NoqtaText.Title2, color = NoqtaColors.TextPrimary)
                Spacer(Modifier.size(6.dp))
                InfoHint(tr("help_printers"))
            }
            // The new id is taken from the list size: with three printers the new entry gets
            // "p-4". The entry is only added to the list when the dialog saves it.
            Button(onClick = {
                writeEditing(
                    editing,
                    PrinterConfig("p-${printers.value.size + 1}", tr("printer"), type = "lan")
                )
            }) { Text(tr("printer_add")) }
        }
        Spacer(Modifier.size(12.dp))

        val list = printers.value
        if (list.isEmpty()) {
            Text(tr("printers_empty"), style = NoqtaText.Body, color = NoqtaColors.TextSecondary)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // LazyColumn keys must be unique, and Compose throws on a repeated key. Printer
                // ids therefore have to stay distinct within the list.
                items(list, key = { it.id }) { p ->
                    PrinterRow(
                        p,
                        onTest = { testPrinter(scope, it) },
                        onEdit = { writeEditing(editing, it) },
                        onRemove = { removed ->
                            savePrinters(printers, readPrinters(printers).filter { it.id != removed })
                        }
                    )
                }
            }
        }
    }

    // The dialog is shown whenever editing holds a config, and every closing path writes null back
    // to hide it. The saved entry is appended after the others, so an edited printer moves to the
    // end of the list.
    editing.value?.let { current ->
        PrinterDialog(
            initial = current,
            departments = readListedGroups(listedGroups),
            onDismiss = { writeEditing(editing, null) },
            onSave = { u ->
                // Eyni id-li qeyd əvəzlənir, dialoq bağlanır.
                savePrinters(printers, readPrinters(printers).filter { it.id != u.id } + u)
                writeEditing(editing, null)
            },
            onDelete = {
                savePrinters(printers, readPrinters(printers).filter { it.id != current.id })
                writeEditing(editing, null)
            },
            onTest = { it ->
                testPrinter(scope, it)
            }
        )
    }
}

private fun readPrinters(printers: MutableState<List<PrinterConfig>>): List<PrinterConfig> {
    return printers.value
}

private fun readListedGroups(listedGroups: MutableState<List<String>>): List<String> {
    return listedGroups.value
}

private fun writeListedGroups(listedGroups: MutableState<List<String>>, list: List<String>) {
    listedGroups.value = list
}

/**
 * The state is written first and the same list is then persisted. Callers pass the full new list,
 * not a change.
 */
private fun savePrinters(printers: MutableState<List<PrinterConfig>>, list: List<PrinterConfig>) {
    writePrinters(printers, list)
    PrinterStore.save(list)
}

private fun writePrinters(printers: MutableState<List<PrinterConfig>>, list: List<PrinterConfig>) {
    printers.value = list
}

/**
 * The coroutine belongs to the screen's remembered scope, so it is cancelled when the screen
 * leaves composition. Only a successful outcome shows a toast, and a failed test shows nothing.
 */
internal fun testPrinter(scope: CoroutineScope, p: PrinterConfig) {
    scope.launch {
        val outcome = PrintService.test(p)
        if (outcome.ok) Toast.show(tr("printer_test_ok"))
    }
}

internal fun readDialogPrinter(p: MutableState<PrinterConfig>): PrinterConfig {
    return p.value
}

internal fun writeDialogPrinter(p: MutableState<PrinterConfig>, config: PrinterConfig) {
    p.value = config
}

private fun readInstalled(installed: MutableState<List<String>>): List<String> {
    return installed.value
}

private fun writeInstalled(installed: MutableState<List<String>>, list: List<String>) {
    installed.value = list
}

// --------------------------------------------------------------------------------------------
// HUB CONNECT
// --------------------------------------------------------------------------------------------

@Composable
fun HubConnectScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val viaHub by HubLocator.viaHub.collectAsState()
    val ownHub by HubHost.state.collectAsState()
    // This holds the stored manual address, or an empty string when none is set. A blank value
    // shows the "not found" text.
    var saved by remember { mutableStateOf(HubLocator.current().orEmpty()) }
    var text by remember { mutableStateOf("") }
    // The pair holds the message text and a success flag, and the flag picks the success or danger
    // colour. Null hides the message.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Ünvanı yoxlayır; hub cavab verərsə əl ilə verilən ünvan kimi yadda saxlanır.
    fun checkAndSave() {
        // When normalizeAddress returns null, the function stops with the error message before
        // busy is set. No probe runs in that case.
        val addr = HubLocator.normalizeAddress(text) ?: run {
            message = tr("hub_connect_bad") to false
            return
        }
        busy = true
        scope.launch {
            // The probe runs on the IO dispatcher, so the check stays off the UI thread. The
            // remaining state updates happen back in the screen's scope.
            val ok = withContext(Dispatchers.IO) { HubLocator.probe(addr, branchId) }
            // Only an address the hub answered is stored. A failed probe keeps the previously
            // saved address.
            if (ok) {
                HubLocator.setManualAddress(addr)
                saved = addr
            }
            message = (if (ok) tr("hub_connect_ok") else tr("hub_connect_fail")) to ok
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(NoqtaColors.Background).padding(24.dp)
    ) {
        TopBar(tr("tech_hub_connect"), onBack)
        Spacer(Modifier.size(16.dp))
        Text(tr("hub_connect_info"), style = NoqtaText.Body, color = NoqtaColors.TextSecondary)
        Spacer(Modifier.size(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = NoqtaColors.Surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(tr("hub_address"), style = NoqtaText.Subhead, color = NoqtaColors.TextPrimary)
                Text(saved.ifBlank { tr("hub_not_found") },
                    style = NoqtaText.Body, color = NoqtaColors.TextSecondary)
                Spacer(Modifier.size(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch position is taken from HubLocator.viaHub on every recomposition.
                    // Only a change from on to off acts here.
                    var off = viaHub
                    Switch(checked = off, onCheckedChange = { v ->
                        if (off && !v) {
                            // Söndürüləndə əl ilə verilən ünvan silinir.
                            HubLocator.setManualAddress(null)
                            saved = ""; message = null
                        }
                        off = v
                    })
                    Spacer(Modifier.width(10.dp))
                    Text(tr("hub_auto_discover"), style = NoqtaText.Body, color = NoqtaColors.TextPrimary)
                }
                // Manual entry is shown only while the hub is not reached through discovery.
                if (!viaHub) {
                    Spacer(Modifier.size(12.dp))
                    Text(tr("hub_connect_hint"),
                        style = NoqtaText.Body, color = NoqtaColors.TextSecondary)
                    Spacer(Modifier.size(8.dp))
                    OutlinedTextField(
                        value = text, onValueChange = { text = it; message = null },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("192.168.2.16:8768 və ya discovery token") }
                    )
                    Spacer(Modifier.size(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Blank input cannot be submitted, and a second check cannot start while
                        // one is running.
                        Button(
                            onClick = { checkAndSave() }, enabled = !busy && text.isNotBlank()
                        ) {
                            if (busy) CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp
                            )
                            else Text(tr("hub_connect_save"))
                        }
                        // This button forgets the stored address and clears the field and the
                        // message in one step. Only its label depends on viaHub.
                        TextButton(onClick = {
                            HubLocator.setManualAddress(null)
                            saved = ""; text = ""; message = null
                        }) { Text(if (viaHub) tr("reset") else tr("clear_and_forget")) }
                    }
                }
                message?.let {
                    Spacer(Modifier.size(10.dp))
                    Text(it.first, style = NoqtaText.Body, color = if (it.second) NoqtaColors.Success else NoqtaColors.Danger)
                }
            }
        }
    }
}

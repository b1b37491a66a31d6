package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.fiscal.RunResult
import az.noqta.desktop.terminal.TerminalDevice
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Opens the cash drawer, either through the receipt printer (raw ESC/POS
 * kick) or through the fiscal device, and records each successful open.
 */
object CashDrawer {
    // ESC/POS drawer kick: ESC 'p' 0 25 250.
    val KICK = byteArrayOf(0x1B, 'p'.code.toByte(), 0, 25, 250.toByte())

    /**
     * Only a LAN or USB ESC/POS precheck printer with an address qualifies; label printers are
     * skipped, and the first match in list order wins.
     */
    fun receiptPrinter(list: List<PrinterConfig> = PrinterStore.load()): PrinterConfig? =
        list.firstOrNull { it.precheck && !it.labels && it.lang == "escpos" && it.type in setOf("lan", "usb") && it.address.isNotBlank() }

    /**
     * When drawer_auto has never been stored, autoOn() derives the value from the configured
     * devices instead of using a fixed default.
     */
    private const val K_AUTO: String = "drawer_auto"
    private const val K_VIA: String = "drawer_via"

    // Whether the fiscal device is locally known to be enabled for the branch.
    private fun fiscalKnownOn(branchId: Int?): Boolean =
        branchId != null && az.noqta.desktop.core.Prefs.bool("fiscal_enabled_$branchId", false)

    // Stored setting wins; otherwise auto-open is on when any drawer device is configured.
    fun autoOn(branchId: Int?): Boolean =
        Prefs.str(K_AUTO)?.let { it == "1" } ?: (receiptPrinter() != null || fiscalKnownOn(branchId))
    fun setAuto(on: Boolean) = Prefs.put(K_AUTO, on)
    /** Which device the drawer is preferably opened over — only meaningful
     *  when both devices are wired; single-device branches open over theirs. */
    fun via(branchId: Int?): String = when (Prefs.str(K_VIA)) {
        VIA_FISCAL -> VIA_FISCAL
        VIA_PRINTER -> VIA_PRINTER
        else -> if (fiscalKnownOn(branchId)) VIA_FISCAL else VIA_PRINTER  // fiscal-ON default → the fiscal device
    }
    fun setVia(v: String) = Prefs.put(K_VIA, v)

    const val VIA_FISCAL = "fiscal"
    const val VIA_PRINTER = "printer"

    /** How the drawer will actually open. A preference for the fiscal device
     *  is honored only when it is enabled; otherwise the printer is used if
     *  present, then the fiscal device; neither → null. */
    fun route(via: String, fiscalOn: Boolean, hasPrinter: Boolean): String? = when {
        // A fiscal preference without an enabled fiscal device falls through to the printer, and
        // then to null when there is no printer.
        via == VIA_FISCAL && fiscalOn -> VIA_FISCAL
        hasPrinter -> VIA_PRINTER
        fiscalOn -> VIA_FISCAL
        else -> null
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later drawer opens and
     * logs still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Sends the drawer kick over the routed device. Returns null on success
     * or an error message; a successful open is recorded via
     * `panel/drawer-opened`.
     */
    suspend fun open(branchId: Int?, reason: String, orderId: String? = null): String? {
        val printer = receiptPrinter()
        // A branch with no id, or a fiscal check that throws, counts as fiscal off, so the drawer
        // then goes through the printer if one is configured.
        val fiscalOn = branchId?.let { runCatching { FiscalCoordinator.isEnabled(it) }.getOrDefault(false) } == true
        // The stored preference is only a wish; route() can still pick the other device when the
        // preferred one is unavailable.
        val err = when (route(via(branchId), fiscalOn, printer != null)) {
            VIA_FISCAL -> when (val r = FiscalCoordinator.run("drawer", branchId)) {
                is RunResult.Done -> if (r.outcome.ok == true) null
                    else r.outcome.message?.takeIf { it.isNotBlank() } ?: tr("fiscal_err_unexpected")
                is RunResult.Failed -> r.message
            }
            // The non-null assertion holds because route() returns the printer only when
            // hasPrinter was true, which means printer was non-null.
            VIA_PRINTER -> PrinterTransport.send(printer!!, KICK)
            // Neither device is available.
            else -> tr("desk_drawer_no_device")
        }
        // Only successful opens are recorded, and the post runs in the background, so open()
        // returns without waiting for the server.
        if (err == null) logOpened(branchId, reason, orderId)
        return err
    }

    private fun logOpened(branchId: Int?, reason: String, orderId: String?) {
        // only all-digit order ids are sent
        val uuid = orderId?.takeIf { id -> id.all { it.isDigit() } }
        scope.launch {
            // best effort: failures are ignored
            runCatching {
                Api.post(
                    "panel/drawer-opened",
                    mapOf(
                        "reason" to reason,
                        "order_id" to uuid,
                        "branch_id" to branchId,
                        "device" to TerminalDevice.deviceName,
                    ),
                    15,
                )
            }
        }
    }

    /** Auto-open for cash payments — gated on the auto flag; only failures
     *  are shown to the cashier. */
    fun onCashPaid(branchId: Int?, orderId: String?) {
        if (!autoOn(branchId)) return
        // A successful auto-open stays silent so that each cash sale does not show a toast.
        scope.launch { open(branchId, "sale", orderId)?.let { Toast.show(tr("desk_drawer_failed", it)) } }
    }

    /** The manual button: surfaces both success and failure. */
    fun manual(branchId: Int?) {
        scope.launch {
            val err = open(branchId, "manual")
            Toast.show(if (err == null) tr("desk_drawer_opened") else tr("desk_drawer_failed", err))
        }
    }
}

package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Ships a one-line summary of a finished print job to `panel/print-log`.
 *
 * Best-effort and fire-and-forget: it never throws into the print path and is
 * silent when there is nothing worth reporting. A job that finished on its first
 * try with no error is a normal success and stays off the wire.
 */
object PrintLog {

    /** Build the log fields for one finished job. */
    fun fields(task: PrintTask, r: SendResult, branchId: String): Map<String, String> {
        val p = task.printer
        // Host name falls back from the COMPUTERNAME variable to the resolved local host, then to
        // "PC", so the device field is never empty.
        val host = System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?: "PC"
        val os = System.getProperty("os.name").orEmpty()
        val address = if (p.type == "lan") "${p.address.trim()}:${p.port}" else p.address.trim()
        return mapOf(
            "branch_id" to branchId,
            "app" to "staff-windows 1.0.15",
            "device" to "$host · $os",
            "printer" to p.name,
            "ptype" to p.type,
            "address" to address,
            "kind" to task.kind,
            "order_id" to (task.orderId ?: ""),
            "ok" to (if (r.error == null) "1" else "0"),
            "attempts" to "${r.attempts}",
            "error" to (r.error ?: ""),
        )
    }

    fun report(task: PrintTask, r: SendResult) {
        // A clean first-try success is not worth a log row.
        val interesting = r.error != null || r.attempts > 1 || task.kind == "repeat"
        if (!interesting) return
        // The branch is read now, before launching, so the row carries the session as it was when
        // the job finished; no session gives an empty branch.
        val branchId = AppState.session?.branch?.toString().orEmpty()
        PrintJobs.scope.launch {
            try {
                Api.post("panel/print-log", fields(task, r, branchId))
            } catch (e: CancellationException) {
                // Rethrow cancellation so the job still stops when the print scope is cancelled;
                // the generic catch below would otherwise swallow it.
                throw e
            } catch (_: Exception) {
                // Reporting is best-effort: a logging failure must not surface anywhere.
            }
        }
    }
}

package az.noqta.desktop.staff.printing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs all receipt sends for an order concurrently, and is the single owner of
 *  print retry.
 *
 *  Tasks are grouped by printer id: groups run concurrently, the tasks within a
 *  group run one after another on that printer.
 *
 *  Once a send reports a failed connect, the remaining tasks in its group fail
 *  with that same result instead of being sent again. */
object PrintJobs {

    // One IO-dispatched scope, independent of the callers, keeps transport
    // blocking off the UI thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Transport and reporter hooks, replaceable. The sender receives the resolved
     *  config and the bytes encoded for it ([PrintTask.bytes]). */
    @Volatile
    var sender: suspend (PrinterConfig, ByteArray) -> SendResult = { config, bytes ->
        PrinterTransport.sendWithRetry(config, bytes)
    }

    @Volatile
    var reporter: (PrintTask, SendResult) -> Unit = PrintLog::report

    /**
     * Sends every task and keeps UI waiting proportional to the slowest printer,
     * never their sum. Returns the failed receipts (or empty) with a
     * printer count for the "printed on N printers" toast.
     *
     * [replacing] = the failed list these tasks re-send (the Retry path): when
     * given, that set is swapped for the new failures ([PrintAlerts.replace]);
     * otherwise the new failures are added.
     */
    suspend fun execute(
        printers: Int,
        tasks: List<PrintTask>,
        replacing: List<PrintFailure>? = null,
    ): PrintOutcome {
        // A retry (replacing != null) with no tasks still goes through, so its
        // alerts get replaced.
        if (tasks.isEmpty() && replacing == null) return PrintOutcome(printers, emptyList())
        // The work runs in PrintJobs' own scope and is awaited here. The group coroutines are
        // children of that scope, so awaitAll returns only after every printer has finished.
        return scope.async {
            val failures = tasks
                .groupBy { it.printer.id }
                .values
                .map { group -> async { runGroup(group) } }
                .awaitAll()
                .flatten()
            // Alerts are updated once, after all groups are done, so a retry replaces its whole
            // failed set in one call.
            if (replacing != null) PrintAlerts.replace(replacing, failures)
            else PrintAlerts.add(failures)
            PrintOutcome(printers, failures)
        }.await()
    }

    /**
     * Re-sends each failed receipt with its printer's CURRENT config — so editing
     * the settings before a retry changes where the retry goes — and keeps the
     * original task when its printer no longer exists.
     */
    suspend fun retry(failures: List<PrintFailure>): PrintOutcome {
        // The printer store is read once per retry, not once per failure.
        val current = PrinterStore.load().associateBy { it.id }
        val tasks = failures.map { f ->
            val config = current[f.task.printer.id]
            // A task whose printer is gone, or whose withPrinter returns null, is re-sent with its
            // old config.
            if (config == null) f.task else f.task.withPrinter(config) ?: f.task
        }
        return execute(
            printers = tasks.map { it.printer.id }.distinct().size,
            tasks = tasks,
            replacing = failures,
        )
    }

    private suspend fun runGroup(group: List<PrintTask>): List<PrintFailure> {
        val out = mutableListOf<PrintFailure>()
        // Set once a task's connect fails: the device is down for every other task
        // in the group, so those fail instantly with that result instead of each
        // trying the dead address again. A failure without a connect failure is not
        // a down device — the next task still gets its own attempt.
        var down: SendResult? = null
        for (t in group) {
            // When down is set, the sender is not called and the earlier connect-failed result is
            // reused, so the reporter sees the same SendResult for every later task in the group.
            val result = down ?: try {
                sender(t.printer, t.bytes(t.printer))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A sender that throws counts as one failed attempt with no connect failure, so
                // the later tasks in the group still get sent.
                SendResult(e.message ?: e.javaClass.simpleName, attempts = 1)
            }
            // Report every job; a failing reporter doesn't stop the group.
            runCatching { reporter(t, result) }
            val error = result.error
            if (error != null) {
                out += PrintFailure(t, error)
                if (result.connectFailed) down = result
            }
        }
        return out
    }
}

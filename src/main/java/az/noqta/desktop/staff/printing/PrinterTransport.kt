package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName

/**
 * The JVM printer transport: LAN raw socket (ESC/POS) and locally-installed
 * USB/system printers (`javax.print`). Any other printer type returns a short
 * tr() error.
 *
 * Every send path is wrapped to return a short error string instead of throwing.
 */
object PrinterTransport {

    const val MAX_ATTEMPTS = 3

    fun installedPrinters(): List<String> = try {
        PrintServiceLookup.lookupPrintServices(null, null)
            .map { it.name }
            .distinct()
            .sorted()
    } catch (_: Throwable) {
        // Any lookup failure yields an empty list rather than an error.
        emptyList()
    }

    /** Sends [data] with bounded retry; returns the error message, or null on success. */
    suspend fun send(printer: PrinterConfig, data: ByteArray): String? =
        sendWithRetry(printer, data).error

    class Attempt(val error: String?, val connectFailed: Boolean = false)

    /**
     * Bounded retry around the raw socket / driver call. [sendOnce] does a single
     * connect (4 s timeout) + write (8 s SO_TIMEOUT) attempt (no socket is held
     * across attempts — each retry opens a fresh one). We only retry failures that
     * happen *before or during connect* and that are plausibly transient (refused,
     * unreachable, timeout, host-not-found) — never a hard config/validation error
     * like a malformed address, which would just fail again identically.
     */
    suspend fun sendWithRetry(printer: PrinterConfig, data: ByteArray): SendResult =
        withContext(Dispatchers.IO) {
            retrying(
                once = { sendOnce(printer, data) },
                pause = { delay(it) },
            )
        }

    /**
     * Runs [once] up to [MAX_ATTEMPTS] times, retrying only connect failures and
     * pausing 1 s, 2 s, … between attempts.
     */
    suspend fun retrying(
        once: suspend () -> Attempt,
        pause: suspend (Long) -> Unit,
    ): SendResult {
        var last = Attempt(null)
        for (attempt in 1..MAX_ATTEMPTS) {
            last = once()
            // Stop on success, on a failure not marked as a connect failure, or on the last try;
            // so at most three calls and two pauses happen.
            if (last.error == null || !last.connectFailed || attempt == MAX_ATTEMPTS) {
                return SendResult(last.error, attempt, last.connectFailed)
            }
            // Pause grows linearly with the attempt number: 1,000 ms after the first failure and
            // 2,000 ms after the second, with none after the third.
            pause(1_000L * attempt)
        }
        // Only reached if the loop finishes without returning, which the last-attempt check above
        // rules out while MAX_ATTEMPTS is at least 1.
        return SendResult(last.error, MAX_ATTEMPTS, last.connectFailed)
    }

    /**
     * One connect (4 s timeout) + raw write with an 8 s SO_TIMEOUT and NO retry of
     * its own. Never reuses a socket across attempts — [retrying] calls this fresh
     * each time, so every retry opens a new connection.
     */
    internal fun sendOnce(printer: PrinterConfig, data: ByteArray): Attempt = try {
        when (printer.type) {
            "lan" -> Socket().use { s ->
                try {
                    s.connect(InetSocketAddress(printer.address.trim(), printer.port), 4_000)
                } catch (e: IOException) {
                    // Refused, unreachable, timed-out or unknown-host connects are the only LAN
                    // failures marked for retry.
                    return Attempt(e.message ?: e::class.java.simpleName, connectFailed = true)
                } catch (e: IllegalArgumentException) {
                    // Malformed host/port — a config error, not transient.
                    return Attempt(e.message ?: e::class.java.simpleName, connectFailed = false)
                }
                // The read timeout is set only after connect succeeds, so a stalled write fails
                // instead of hanging the IO thread.
                s.setSoTimeout(8_000)
                write(s.getOutputStream(), data)
            }
            "usb" -> {
                val service = PrintServiceLookup.lookupPrintServices(null, null)
                    .firstOrNull { it.name == printer.address.trim() }
                if (service == null) {
                    // A disconnected/not-yet-installed manual USB queue is the one
                    // plausibly transient error here — marked connectFailed so the
                    // bounded 3-try / 1s / 2s path retries it rather than
                    // failing instantly.
                    return Attempt(tr("desk_staff_printer_not_installed", printer.address), connectFailed = true)
                }
                val job = service.createPrintJob()
                val attrs = HashPrintRequestAttributeSet().apply { add(JobName("Noqta", null)) }
                // AUTOSENSE leaves the system print service to interpret the raw bytes as it finds
                // them.
                job.print(SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), attrs)
            }
            else -> return Attempt(tr("desk_staff_printer_android_only"))
        }
        Attempt(null)
    } catch (e: Exception) {
        // Failures after connect, such as write or print-job errors, land here with connectFailed
        // false, so they are never retried.
        Attempt(e.message ?: e::class.java.simpleName)
    }

    private fun write(os: OutputStream, data: ByteArray) {
        var i = 0
        while (i < data.size) {
            // Writes in chunks of at most 4096 bytes, flushing each; 10,000 bytes go out as 4096,
            // 4096 and 1808.
            val n = minOf(4096, data.size - i)
            os.write(data, i, n)
            os.flush()
            i += n
        }
    }
}

// Stands in for a LAN receipt/label printer (raw TCP, "port 9100" printers): accepts raw print
// jobs on a loopback port and keeps each job as a file, so a run or a test can see what was printed.
// Settings: port `nq.printer.port` (default 9100), folder `nq.printer.dir` (default ./printer-jobs).
package az.noqta.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class PrinterStub(port: Int = 0, val dir: File = File("printer-jobs")) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** Every job received, in order; one job is everything sent on one connection. */
    val jobs = CopyOnWriteArrayList<ByteArray>()

    init {
        dir.mkdirs()
        thread(isDaemon = true, name = "printer-stub") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Nothing is ever written back on the socket, so a status request such as ESC/POS
                // DLE EOT gets no answer here, whereas a real ESC/POS printer replies with a
                // status byte.
                s.use { val bytes = it.getInputStream().readBytes()
                    synchronized(jobs) { File(dir, "job-%04d.bin".format(jobs.size + 1)).writeBytes(bytes); jobs += bytes } }
            }
        }
    }

    /** Waits up to [ms] for [n] jobs and returns them. */
    fun await(n: Int, ms: Long = 10_000): List<ByteArray> {
        val end = System.currentTimeMillis() + ms
        while (jobs.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
        return jobs.toList()
    }

    override fun close() = server.close()
}

fun main() {
    val stub = PrinterStub(
        System.getProperty("nq.printer.port")?.toInt() ?: 9100,
        File(System.getProperty("nq.printer.dir") ?: "printer-jobs"),
    )
    println("printer stand-in on 127.0.0.1:${stub.port}, jobs in ${stub.dir.absolutePath}")
    Thread.currentThread().join()
}

/*
 * Checks the printing path from the call that starts a print down to the raw bytes a PrinterStub
 * receives on a local port. Each test first saves its own printer list through PrinterStore. It
 * then starts a print through PrintService, CashDrawer or the order dialog, and reads the finished
 * jobs with await. The lan helper builds a PrinterConfig aimed at the stub's port and turns flag
 * strings into the precheck and labels switches. One test instead aims at a port that was just
 * released, then waits for the refused connection to show up as a print_log row in the
 * BackendStub.
 */
package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.ui.names
import az.noqta.desktop.staff.ui.order.OrderDetailDialog
import az.noqta.desktop.staff.ui.stored
import az.noqta.desktop.staff.ui.tableOrder
import az.noqta.desktop.staff.ui.waitFor
import az.noqta.desktop.staff.ui.waitText
import az.noqta.desktop.staff.ui.waiterSession
import az.noqta.stubs.BackendStub
import az.noqta.stubs.PrinterStub
import java.net.InetAddress
import java.net.ServerSocket
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrintingTest {
    /**
     * A new PrinterStub is made for each test instance, and lan reads its port. The job folder is
     * named after System.nanoTime, so runs never write into the same folder.
     */
    private val stub = PrinterStub(0, File("target/printer-jobs/${System.nanoTime()}"))
    /**
     * Flags are matched by membership, so lan("labels", lang = "tspl") gives labels = true and
     * precheck = false, and any other string is ignored.
     */
    private fun lan(vararg flags: String, lang: String? = null) = PrinterConfig(
        name = "P", address = "127.0.0.1", port = stub.port, precheck = "precheck" in flags,
        labels = "labels" in flags, language = lang,
    )

    /**
     * Closing after each test releases the port before the next test instance starts a stub of its
     * own.
     */
    @AfterEach fun close() = stub.close()

    @Test
    fun receiptArrivesWholeAsOneRasterAndCut() = runBlocking {
        PrinterStore.save(listOf(lan("precheck")))
        // Keeps the bitmap the renderer returned, so the byte checks below can compare against its
        // exact width and height.
        var img: BufferedImage? = null
        val out = PrintService.precheck(null) { cfg ->
            ReceiptRenderer.precheck(cfg.paperMm, "Cafe", "T1", "42", "Ann",
                listOf(ReceiptLine("Tea", 2, 1.5)), 3.0, mapOf("total" to "Total")).also { img = it }
        }
        // firstError is passed as the assertion message, so a failed print reports its own error.
        assertTrue(out.ok, out.firstError)
        // single() fails unless exactly one job arrived, so a split or doubled receipt fails the
        // test.
        val job = stub.await(1).single()
        val bmp = img!!
        // Bytes per raster row at one bit per pixel, rounded up: a 10 pixel wide image needs (10 +
        // 7) / 8 = 2 bytes.
        val row = (bmp.width + 7) / 8
        // The job must start with these two bytes, and the raster chunks are read from offset 2.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job.copyOfRange(0, 2))
        // Walk the GS v 0 chunks: their rows add up to the rendered height, then feed and cut end the job.
        var i = 2; var rows = 0
        while (job[i] == 0x1D.toByte() && job[i + 1] == 0x76.toByte()) {
            // Bytes 4 and 5 of a chunk header hold its row width in bytes, low byte first. The
            // mask with 0xFF stops Kotlin's signed Byte from turning values above 127 negative.
            assertEquals(row, (job[i + 4].toInt() and 0xFF) or ((job[i + 5].toInt() and 0xFF) shl 8))
            // The chunk height is read the same way: bytes 0x10 and 0x01 give 16 + 256 = 272 rows.
            val h = (job[i + 6].toInt() and 0xFF) or ((job[i + 7].toInt() and 0xFF) shl 8)
            // Skips the 8 byte header plus the chunk's pixel data: with row = 2 and h = 272 that
            // is 8 + 544 bytes.
            rows += h; i += 8 + row * h
        }
        // The chunk heights must add up to the bitmap height, so no row is lost or sent twice
        // across chunk boundaries.
        assertEquals(bmp.height, rows)
        // Comparing through to job.size means nothing may follow these closing bytes.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x42, 0x00), job.copyOfRange(i, job.size))
    }

    @Test
    fun labelPrinterGetsOneTsplLabelPerItem() = runBlocking {
        PrinterStore.save(listOf(lan("labels", lang = "tspl")))
        val out = PrintService.labels(mapOf("Bar" to listOf(ReceiptLine("Latte", 2, 4.0))), null, LabelInfo("Cafe", "7"))
        assertTrue(out.ok, out.firstError)
        // ISO_8859_1 maps every byte to exactly one char, so the label job turns into text without
        // loss.
        val text = String(stub.await(1).single(), Charsets.ISO_8859_1)
        assertTrue(text.startsWith("SIZE 40 mm,30 mm\r\n"))
        // The single line has qty 2 and produces two PRINT 1,1 commands: one label per unit, not
        // one per line.
        assertEquals(2, Regex("PRINT 1,1\r\n").findAll(text).count())
    }

    @Test
    fun drawerKickReachesThePrecheckPrinter() = runBlocking {
        // Both configs share the stub's port. Because the stub holds exactly one job, the labels
        // printer got nothing.
        PrinterStore.save(listOf(lan("labels", lang = "tspl"), lan("precheck")))
        // The test expects null back from open when the kick went out.
        assertEquals(null, CashDrawer.open(null, "manual"))
        assertArrayEquals(CashDrawer.KICK, stub.await(1).single())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun withAutoOnACashPaymentKicksTheDrawerOnceAndACardPaymentNot() = runComposeUiTest {
        PrinterStore.save(listOf(lan("precheck")))
        // These are global switches. Only auto is reset in finally, and via stays set to
        // VIA_PRINTER afterwards.
        CashDrawer.setAuto(true); CashDrawer.setVia(CashDrawer.VIA_PRINTER)
        try {
            BackendStub.shared().store.add("menu", names("Kompot") + mapOf("price" to "2"))
            waiterSession()
            // The last five digits of nanoTime keep table names apart on the shared backend across
            // tests and runs.
            val tag = System.nanoTime().toString().takeLast(5)
            val (card, cash) = listOf("DK$tag", "DC$tag").map { tableOrder(it, "Kompot", 1) }
            // Fetches a fresh order from the repository. The cast fails unless the staff data
            // layer's ApiResult is a Success, and that type is fully qualified because this file
            // imports the core ApiResult.
            fun dto(id: String) = (runBlocking { StaffNet.repository.orderGet(id) } as az.noqta.desktop.staff.data.ApiResult.Success).data
            var o by mutableStateOf(dto(card))
            // key(o.id) makes Compose drop the dialog's remembered state when o switches from the
            // card order to the cash order.
            setContent { key(o.id) { OrderDetailDialog(o, 1, true, false, {}, {}, {}, {}) } }
            waitText("payment_card"); onNodeWithText("payment_card").performClick()
            // Waits until the card payment is stored, so any kick it caused would already be on
            // the stub before the cash step.
            waitFor { stored(card)["payment_status"] == "paid" }
            o = dto(cash)
            waitText("payment_cash"); onNodeWithText("payment_cash").performClick()
            // The cash payment must send exactly KICK. A kick from the card payment would have
            // made single() fail.
            assertArrayEquals(CashDrawer.KICK, stub.await(1).single())
            // Gives a late second kick half a second to arrive before the job count is checked.
            Thread.sleep(500)
            assertEquals(1, stub.jobs.size)
        } finally {
            CashDrawer.setAuto(false)
        }
    }

    @Test
    fun refusedConnectionIsRetriedThenReportedToThePrintLog() = runBlocking {
        val backend = BackendStub.shared()
        // Logs in and keeps the token in Api.token, so Api calls made during this test carry it.
        val id = Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123")) as ApiResult.Ok
        Api.token = id.result.asJsonObject["token"].asString
        // Opening and at once closing a ServerSocket yields a loopback port that nothing listens
        // on, so the connection is refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val out = PrintService.test(PrinterConfig(name = "Dead", address = "127.0.0.1", port = closed))
        assertEquals(1, out.failures.size)
        val end = System.currentTimeMillis() + 5_000
        // The print_log row can appear after test() returns, so this polls every 20 ms for up to 5
        // seconds.
        while (backend.records("print_log").none { it["printer"] == "Dead" } && System.currentTimeMillis() < end) Thread.sleep(20)
        val row = backend.records("print_log").single { it["printer"] == "Dead" }
        // attempts "3" shows the refused connection was tried three times before it was logged as
        // failed, with the address written as host:port.
        assertEquals(listOf("0", "3", "127.0.0.1:$closed"), listOf(row["ok"], row["attempts"], row["address"]))
    }
}

/*
 * Drives the stock screen from a received supplier invoice to its document panel, where a file is
 * attached and a payment is recorded. The invoice is made through the app's client with 5 already
 * paid, and openFileChooser is replaced so the add button gets the temporary PDF without a dialog.
 * The test then checks three things: the attached copy lands in the app cache under the invoice
 * id, a cash payment of 10 is stored, and the due amount shown falls to zero.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.sections.pos.jsonOf
import az.noqta.desktop.ui.kit.openFileChooser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class InvoiceDocsTest {
    /**
     * JUnit gives each test a fresh folder; the PDF to attach is written here.
     */
    @TempDir lateinit var dir: File

    @Test fun `an invoice gets a document, opens it and is paid`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Yumurta")
        post("panel/supplier-create", mapOf("name" to "Ferma"))
        post("panel/invoice-receive", mapOf("branch_id" to 1, "supplier_id" to stub.records("supplier").last()["id"], "invoice_no" to "F-88",
            "lines" to jsonOf(listOf(mapOf("ingredient_id" to ing, "qty" to 30, "unit_cost" to 0.5))), "pay_status" to "partial", "pay_amount" to 5))
        val inv = stub.records("invoice").last()["id"]
        val doc = File(dir, "qaime.pdf").apply { writeText("%PDF-1.4 F-88") }
        // Replaces the chooser for every later call in this JVM, so each call returns this one
        // file.
        openFileChooser = { listOf(doc) }
        setContent { stockRoutes.getValue("stock")(ctx) }
        shown("doc_btn")
        onNodeWithText("doc_btn").performClick()
        shown("F-88 · Ferma")
        onNodeWithText("F-88 · Ferma").performClick()
        shown("doc_add")
        // Counted before the add button is pressed, so page - 1 is the panel's last field as it
        // stood, the payment amount typed into below.
        val page = fields()
        onNodeWithText("doc_add").performClick()
        shown("qaime.pdf")
        onNodeWithText("qaime.pdf").performClick()
        val got = File(AppDirs.cache, "invoices/$inv-qaime.pdf")
        waitUntil(timeoutMillis = 5_000) { got.isFile }
        assertEquals("%PDF-1.4 F-88", got.readText())
        type(page - 1, "10")
        onNodeWithText("doc_pay").performClick()
        // The payment is stored asynchronously after the press, so the test polls until the
        // payments list exists.
        waitUntil(timeoutMillis = 5_000) { stub.records("invoice").last()["payments"] != null }
        val pay = (stub.records("invoice").last()["payments"] as List<*>).single() as Map<*, *>
        // No method was picked, yet cash is stored; the invoice totals 30 × 0.5 = 15, and 5 + 10
        // covers it.
        assertEquals(listOf(10.0, "cash"), listOf(pay["amount"], pay["method"]))
        // With the 5 paid on receipt, the invoice is paid in full.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("doc_due: ${sm(0.0)}", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

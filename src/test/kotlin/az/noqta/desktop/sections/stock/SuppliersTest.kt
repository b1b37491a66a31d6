/*
 * Covers the suppliers screen: a supplier is added and then deleted, the business's VAT payer flag
 * is switched on, and part of a supplier's debt is paid. Field counts taken before a sheet opens
 * mark where the sheet's fields begin, since they follow the page's fields in node order.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SuppliersTest {
    @Test fun `a supplier is added, then deleted`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { stockRoutes.getValue("suppliers")(ctx) }
        shown("supplier_add_btn")
        // The page's field count; the add sheet's name field is at this index and its phone field
        // just after it.
        val page = fields()
        onNodeWithText("supplier_add_btn").performClick()
        shown("supplier_phone_label")
        type(page, "Kənd Təsərrüfatı")
        type(page + 1, "551234567")
        onNodeWithText("save").performClick()
        shown("Kənd Təsərrüfatı")
        val id = stub.records("supplier").single { it["name"] == "Kənd Təsərrüfatı" }["id"]
        // Filters the list so only this supplier's delete button remains.
        type(0, "Kənd")

        onNodeWithContentDescription("supplier_delete_btn").performClick()
        // Confirms in the dialog, whose button shares the label.
        onAllNodesWithText("supplier_delete_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("supplier").none { it["id"] == id } }
    }

    @Test fun `the business is marked a VAT payer`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { stockRoutes.getValue("suppliers")(ctx) }
        shown("vat_payer_label")
        // Waits until the flag record exists before toggling, so the press doesn't come before the
        // screen has loaded it.
        waitUntil(timeoutMillis = 5_000) { stub.records("vat_payer").isNotEmpty() }
        onNode(isToggleable()).performClick()
        // The flag is stored as 1 after a single toggle.
        waitUntil(timeoutMillis = 5_000) { stub.records("vat_payer").single()["vat_payer"] == 1 }
    }

    @Test fun `a payment is recorded on a supplier's account`() = runComposeUiTest {
        val ctx = managerCtx()
        post("panel/supplier-create", mapOf("name" to "Balıqçı"))
        val sup = stub.records("supplier").last()["id"]
        post("panel/invoice-receive", mapOf("branch_id" to 1, "supplier_id" to sup, "invoice_no" to "B-3",
            "lines" to az.noqta.desktop.sections.pos.jsonOf(listOf(mapOf("ingredient_id" to ingredient("Qızılbalıq"), "qty" to 4, "unit_cost" to 10)))))
        setContent { stockRoutes.getValue("suppliers")(ctx) }
        shown("Balıqçı")
        // The list shows what the supplier is owed.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("40.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Counted before the account opens, so the payment amount field is at this index.
        val page = fields()
        onNodeWithText("Balıqçı").performClick()
        shown("sa_pay_btn")
        type(page, "25")
        onNodeWithText("sa_pay_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("supplier-pay").any { it["supplier_id"] == sup.toString() } }
        // Paying 25 of the 40 leaves a debt of 15.00.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("sa_debt: 15.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

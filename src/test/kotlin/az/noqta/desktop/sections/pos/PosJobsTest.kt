/*
 * Drives the point-of-sale screens end to end as Compose UI tests against the back-end stub. Each
 * test seeds records through stub.store or panel posts and sets one screen as content. It presses
 * and types by text keys, then polls the stub's records until the expected stored values appear.
 * Payments that need a cash shift open one first and close it afterwards with a counted amount.
 * Printer and fiscal setups are saved before a test and undone in finally, since PrinterStore and
 * the fiscal config outlive the test. Presses that a list reload can outrun are retried up to
 * three times, each retry checking first whether the goal was already reached.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.sections.menu.field
import az.noqta.desktop.sections.menu.fields
import androidx.compose.ui.test.ComposeUiTest
import az.noqta.desktop.core.AppState
import az.noqta.desktop.ui.shell.Shell
import az.noqta.desktop.sections.menu.managerCtx
import az.noqta.desktop.sections.menu.post
import az.noqta.desktop.sections.menu.shown
import az.noqta.desktop.sections.menu.stub
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Toast
import az.noqta.stubs.PrinterStub
import java.io.File
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.stubs.FiscalRegisterStub
import java.time.format.DateTimeFormatter
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.moneyAzn
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The pos section's jobs, each through its route's screen against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class PosJobsTest {
    /**
     * Appended to every name a test creates, so the checks can pick this test's records out of the
     * stub's shared store by name.
     */
    private val t = tag

    @Test fun `a new order with a size and a modifier is sent for a table and its kitchen ticket printed`() = runComposeUiTest {
        val ctx = managerCtx()
        // A multi-select modifier group allowing up to two picks, with one option priced 1.5.
        val g = stub.store.add("modgroup", mapOf("name_az" to "Sous", "mode" to "multi", "max_sel" to 2,
            "options" to listOf(mapOf("k" to 1, "name_az" to "Acı$t", "price" to 1.5))))
        // Base price 8.0, but the order is expected to take the chosen size's price instead: the
        // large size at 12.0.
        menuItem("Lahmacun$t", 8.0, mapOf("modgroup_ids" to listOf(g["id"]),
            "sizes" to listOf(mapOf("k" to 1, "name_az" to "Kiçik", "price" to 8.0), mapOf("k" to 2, "name_az" to "Böyük$t", "price" to 12.0))))
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "T$t"))
        // The printer stub is opened on port 0, and its real port is read back into the saved
        // printer config.
        PrinterStub(0, File("target/printer-jobs/pos$t")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "K", address = "127.0.0.1", port = printer.port, runner = true)))
            try {
                newOrderAt(ctx, "T$t", "Lahmacun$t")
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Böyük$t", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Böyük$t", substring = true).performClick()
                onNodeWithText("Acı$t", substring = true).performClick()
                // The last desk_add node is the item dialog's add button, pressed after the size
                // and modifier are picked.
                onAllNodesWithText("desk_add").onLast().performClick()
                onNodeWithText("waiter_send").performScrollTo().performClick()
                waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "T$t" } }
                @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "T$t" }["items"] as List<Map<String, Any?>>
                // 12.0 for the large size plus 1.5 for the modifier gives the single stored line
                // price of 13.5.
                assertEquals(listOf("Lahmacun$t" to 13.5), items.map { it["title"] to it["price"] })
                // Exactly one kitchen ticket must reach the printer stub.
                assertEquals(1, printer.await(1).size)
            } finally {
                // The printer list is emptied so later tests don't print to this stub once it is
                // closed.
                PrinterStore.save(emptyList())
            }
        }
    }

    @Test fun `a live order moves to the kitchen and is paid in cash`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = orderOf("L$t")
        // A cash shift is opened for branch 1 before the cash payment and closed at the end of the
        // test.
        post("panel/cash-shift-open", mapOf("branch_id" to 1, "opening_float" to "0"))
        setContent { OrdersScreen(ctx) }
        shown("#$id")
        onNodeWithText("#$id").performClick()
        shown("order_status_preparing")
        onNodeWithText("order_status_preparing").performClick()
        // Pressing preparing must change the stored status before payment is tried.
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["status"] == "preparing" }
        onNodeWithText("pay_btn").performClick()
        // The receipt toggle is pressed before paying, as in the other pay flows here.
        shown("pay_print_receipt")
        onNodeWithText("pay_print_receipt").performClick()
        // The first pay_btn opened the pay sheet, so the last one is the sheet's confirm button.
        onAllNodesWithText("pay_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "paid" }
        assertEquals("cash", stored("order", id)["payment_method"])
        post("panel/cash-shift-close", mapOf("branch_id" to 1, "counted" to "4"))
    }

    @Test fun `a delivery gets a courier and goes from the kitchen to the guest, paid in cash`() = runComposeUiTest {
        val ctx = managerCtx()
        // A courier employee in branch 1, so it is listed in the courier pick.
        val courier = stub.store.add("employee", mapOf("name" to "Kuryer$t", "position" to "courier", "branch_id" to 1))
        val id = orderOf("D$t", type = "delivery")
        setContent { DeliveryScreen(ctx) }
        shown("#$id")
        // The first clickable node next to the order's number on its card opens the card's
        // actions.
        onAllNodes(hasClickAction() and hasAnySibling(hasText("#$id"))).onFirst().performClick()
        onNodeWithText("dlv_pick_courier").performClick()
        shown("Kuryer$t")
        onNodeWithText("Kuryer$t").performClick()
        onNodeWithText("dlv_assign").performClick()
        // The assignment is proven by the stored courier_eid matching the seeded employee's id.
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["courier_eid"] == courier["id"] }
        // Ready, then on the way, each driven by its own button and checked in the store.
        for ((button, stage) in listOf("dlv_mark_ready" to "ready", "dlv_mark_on_way" to "on_way")) {
            shown(button)
            // Pressed again if a press landed before the board's reload moved the button.
            repeat(3) {
                // A press happens only while the stage is not yet stored and the button is still
                // on screen, so a late reload cannot push the order past the stage twice.
                if (stored("order", id)["status"] != stage && onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty()) {
                    onNodeWithText(button).performClick()
                    // A timeout here is swallowed so the next round can press again; the checks
                    // after the loop decide the outcome.
                    runCatching { waitUntil(timeoutMillis = 3_000) { stored("order", id)["status"] == stage } }
                }
            }
            // Waiting for the button to vanish keeps the next stage's search from hitting a stale
            // board.
            waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(button).fetchSemanticsNodes().isEmpty() }
            assertEquals(stage, stored("order", id)["status"])
        }
        shown("dlv_mark_delivered")
        // Marking delivered opens the pay sheet; the status is only checked after payment.
        onNodeWithText("dlv_mark_delivered").performClick()
        shown("pay_print_receipt")
        onNodeWithText("pay_print_receipt").performClick()
        onNodeWithText("pay_btn").performClick()
        // The order counts as delivered only once the payment went through.
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["status"] == "delivered" }
        assertEquals(listOf("paid", "cash"), stored("order", id).let { listOf(it["payment_status"], it["payment_method"]) })
        // The period's report counts it for its courier.
        shown("DLV_REP_COURIER")
    }

    @Test fun `the owner returns a paid line of an order`() = runComposeUiTest {
        managerCtx()
        val id = orderOf("Ret$t")
        // The order is marked paid in cash first, since the return is made against a paid order.
        post("panel/order-payment-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "cash"))
        // The owner's token names no branch; the return takes its order's.
        runBlocking { AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json)!!) }
        // The order is loaded from panel/order-get and turned into an Order for the sheet.
        val order = Order.of(obj((runBlocking { Api.get("panel/order-get", mapOf("id" to id)) } as ApiResult.Ok).result))
        var done by mutableStateOf(false)
        setContent { ReturnSheet(order, 1, onDone = { done = true }, onClose = {}) }
        // The line shows returned over ordered quantity, 0 of 1, before the plus is pressed.
        shown("0 / 1")
        onAllNodes(hasClickAction() and hasAnySibling(hasText("0 / 1")))[1].performClick()   // the line's "+" (after its "−")
        onNodeWithText("cancel_reason_quality").performClick()
        onNodeWithText("return_do").performClick()
        waitUntil(timeoutMillis = 5_000) { done }
        // The return record for this order must carry 4.0, the full line being returned.
        assertEquals(4.0, stub.records("order_return").last { it["order_id"].toString() == id }["amount"])
    }

    @Test fun `an open order's panel offers the void, and a paid bill is deleted from its panel`() = runComposeUiTest {
        val ctx = ownerCtx(1)
        // Two orders: one left open, one marked paid by card on the next line.
        val (open, paid) = orderOf("V$t") to orderOf("D$t")
        post("panel/order-payment-update", mapOf("id" to paid, "payment_status" to "paid", "payment_method" to "card"))
        setContent { OrdersScreen(ctx) }
        // Pressed again if a press landed before the list's reload moved the row.
        fun press(row: String, until: String) = repeat(3) {
            if (onAllNodesWithText(until).fetchSemanticsNodes().isEmpty()) { shown(row); onNodeWithText(row).performClick(); runCatching { shown(until, timeout = 3_000) } }
        }
        press("#$open", "order_void")
        // The open order's panel must offer void but no delete.
        assertEquals(0, onAllNodesWithText("delete").fetchSemanticsNodes().size)
        press("#$paid", "delete")
        onNodeWithText("delete").performClick()
        shown("confirm_delete_order_title")
        // The last delete is the confirmation dialog's button, after its title has shown.
        onAllNodesWithText("delete").onLast().performClick()
        // The paid bill counts as deleted once no stored order has its id.
        waitUntil(timeoutMillis = 5_000) { stub.records("order").none { it["id"].toString() == paid } }
    }

    @Test fun `a dine-in order holds its second dish for course 2, its first at its category's course, and the lines after course 3 for course 3`() = runComposeUiTest {
        val ctx = ownerCtx(1)
        // The soup category is set to course 4, which its dishes should inherit.
        val soup = stub.store.add("category", mapOf("name_az" to "Şorba$t", "name_en" to "Şorba$t", "name_ru" to "Şorba$t", "course" to 4))
        menuItem("Mərci$t", 3.0, mapOf("category_id" to soup["id"])); menuItem("Kabab$t", 9.0); menuItem("Paxlava$t", 2.0)
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "C$t"))
        newOrderAt(ctx, "C$t", "Mərci$t")
        // The search field is the first text field, and its text is replaced with the next dish's
        // name.
        field(0).performTextReplacement("Kabab$t"); tile("Kabab$t")
        onAllNodesWithText("course 1").onLast().performClick()   // Kabab's chip, after the next lines' choice
        // Kabab's own course chip is set to 2 after its course label shows.
        shown("course · Kabab$t"); onAllNodesWithText("course 2").onLast().performClick()
        onAllNodesWithText("course 3").onFirst().performClick()  // the next lines' course
        field(0).performTextReplacement("Paxlava$t"); tile("Paxlava$t")
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "C$t" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "C$t" }["items"] as List<Map<String, Any?>>
        // The soup gets its category's 4, Kabab its chosen 2, and Paxlava the next lines' 3.
        assertEquals(mapOf("Mərci$t" to 4, "Kabab$t" to 2, "Paxlava$t" to 3), items.associate { it["title"] to it["course"] })
    }

    @Test fun `a free slot is booked`() = runComposeUiTest {
        val ctx = managerCtx()
        // A four-seat table, so a free slot can be booked on it.
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "R$t", "seats" to 4))
        setContent { ReservationsScreen(ctx) }
        shown("res_new")
        onNodeWithText("res_new").performClick()
        shown("12:00")
        // The last 12:00 node is the slot in the booking dialog.
        onAllNodesWithText("12:00").onLast().performClick()
        fieldAfter("res_name").performTextReplacement("Aysel$t")
        onAllNodesWithText("res_book").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("reservation").any { it["name"] == "Aysel$t" } }
        val r = stub.records("reservation").single { it["name"] == "Aysel$t" }
        // The stored start is parsed with DDate.parse and must fall at 12:00.
        assertEquals(java.time.LocalTime.of(12, 0), DDate.parse(r["start"].toString())?.toLocalTime())
        // Only one reservation may hold that table and start time.
        assertEquals(1, stub.records("reservation").count { it["table_id"] == r["table_id"] && it["start"] == r["start"] })
    }

    @Test fun `a booking whose table is no longer listed shows in the row without a table`() = runComposeUiTest {
        val ctx = managerCtx()
        // Today's date is taken in DDate.BAKU and formatted with DDate.ymd, matching the stored
        // date fields.
        val day = DDate.ymd(java.time.LocalDate.now(DDate.BAKU))
        // The booking points at table id 99_999, which this test never created.
        stub.store.add("reservation", mapOf("branch_id" to 1, "date" to day, "start" to "$day 12:00", "end" to "$day 13:00",
            "table_id" to 99_999, "guests" to 2, "name" to "Gone$t", "status" to "confirmed"))
        setContent { ReservationsScreen(ctx) }
        // The booking falls into the row for bookings without a table.
        shown("res_no_table")
        // The row shows start time, name and guest count.
        shown("12:00 Gone$t · 2")
    }

    @Test fun `a banquet is booked from the new-order screen and listed with the banquets`() = runComposeUiTest {
        val ctx = managerCtx()
        menuItem("Plov$t", 6.0)
        var list by mutableStateOf(false)
        // A single state flag swaps the new-order screen for the banquets list within one
        // composition.
        setContent { if (list) BanquetsScreen(ctx) else NewOrderScreen(ctx) }
        field(0).performTextReplacement("Plov$t")
        tile("Plov$t")
        // The bq_title switch turns the order into a banquet and shows its note field.
        switch("bq_title").performScrollTo().performClick()
        shown("bq_note")
        fieldAfter("bq_note").performTextReplacement("Ad günü $t")
        onNodeWithText("bq_save").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("banquet").any { it["note"] == "Ad günü $t" } }
        // One dish at 6.0 makes the banquet's stored total 6.0.
        assertEquals(6.0, stub.records("banquet").single { it["note"] == "Ad günü $t" }["total"])
        list = true
        shown("Ad günü $t")
    }

    @Test fun `a guest visit is logged by phone`() = runComposeUiTest {
        managerCtx().let { ctx -> setContent { GuestVisitScreen(ctx) } }
        // Nine digits: 55 followed by the last seven characters of t, padded on the left with
        // zeros when shorter.
        val phone = "55" + t.padStart(7, '0').takeLast(7)
        fieldAfter("guest_phone_label").performTextReplacement(phone)
        fieldAfter("guest_amount_label").performTextReplacement("12.50")
        onNodeWithText("guest_log_submit").performClick()
        shown("guests_col_visits")
        // The stored phone is matched by its ending, so any prefix added when it is stored doesn't
        // matter.
        val g = stub.records("guest").single { it["phone"].toString().endsWith(phone) }
        // The first visit counts as one, with its spend of 12.50 stored as 12.5.
        assertEquals(listOf(1, 12.5), listOf(g["visit_count"], g["total_spent"]))
    }

    @Test fun `an unknown guest card is refused on the new order`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { NewOrderScreen(ctx) }
        val search = field(0)
        search.performClick()
        // A code made from this test's suffix, which no seeded guest card carries.
        search.performTextReplacement("7$t")
        search.performKeyInput { pressKey(Key.Enter) }
        // Enter in the search field looks up the card, and the refusal comes back as a toast.
        waitUntil(timeoutMillis = 5_000) { Toast.last == "Card not found" }
    }

    @Test fun `a combo with a chosen option is sent in a new order`() = runComposeUiTest {
        val ctx = managerCtx()
        val (a, k) = menuItem("Ayran$t", 1.0) to menuItem("Kola$t", 1.0)
        stub.store.add("combo", mapOf("title_az" to "Set$t", "title_en" to "Set$t", "title_ru" to "Set$t", "price" to 10.0,
            "slots" to listOf(mapOf("name_az" to "İçki", "options" to listOf(a + ("extra" to 0.5), k + ("extra" to 0.0))))))
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "C$t"))
        setContent { NewOrderScreen(ctx) }
        shown("nav_combo")
        // The table is picked first so the order is sent for it.
        onNodeWithText("C$t").performScrollTo().performClick()
        onNodeWithText("nav_combo").performClick()
        onNodeWithText("Set$t").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Ayran$t", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Ayran$t", substring = true).performClick()
        onAllNodesWithText("desk_add").onLast().performClick()
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "C$t" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "C$t" }["items"] as List<Map<String, Any?>>
        // The combo line is titled combo then option, priced at 10.0 plus the option's 0.5 extra,
        // giving 10.5.
        assertEquals(listOf("Set$t: Ayran$t" to 10.5), items.map { it["title"] to it["price"] })
    }

    @Test fun `a live order is paid in parts, its receipt printed and fiscalized`() {
        // A shell script must set up the network namespace the register stub listens in, and it
        // must exit 0 before anything else runs.
        check(ProcessBuilder("bash", "stubs/netns-up.sh").inheritIO().start().waitFor() == 0) { "the test register needs its network namespace" }
        // The register and printer stubs wrap the whole UI test, so both are closed only after it
        // ends, finally block included.
        FiscalRegisterStub("10.213.0.1").use { register -> PrinterStub(0, File("target/printer-jobs/rc$t")).use { printer -> runComposeUiTest {
            val ctx = managerCtx()
            // Saves the branch's fiscal config in test mode, enabled or not, then forces
            // FiscalCoordinator to read the setting again.
            fun fiscal(on: Boolean) = runBlocking {
                StaffNet.repository.fiscalConfigSave(1, "smartone", "10.213.0.1", "${register.port}", "", "", "", "M-1", "", "Kassir", "", "18", test = true, enabled = on)
                FiscalCoordinator.isEnabled(1, force = true)
            }
            fiscal(true)
            // A printer marked precheck, so the paid order's receipt goes to this stub.
            PrinterStore.save(listOf(PrinterConfig(name = "R", address = "127.0.0.1", port = printer.port, precheck = true)))
            val id = orderOf("P$t")
            post("panel/cash-shift-open", mapOf("branch_id" to 1, "opening_float" to "0"))
            try {
                setContent { OrdersScreen(ctx) }
                shown("#$id")
                onNodeWithText("#$id").performClick()
                shown("pay_btn")
                onNodeWithText("pay_btn").performClick()
                shown("payment_card")
                onNodeWithText("payment_card").performClick()
                // Only 1.50 is paid by card, leaving the rest due.
                fieldAfter("pay_amount").performTextReplacement("1.50")
                onAllNodesWithText("pay_btn").onLast().performClick()
                // The first part must leave the order partially paid.
                waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "partial" }
                // The remainder is paid in cash with fiscalization on.
                onAllNodesWithText("payment_cash").onLast().performClick()
                onNodeWithText("pay_fiscal").performClick()
                onAllNodesWithText("pay_btn").onLast().performClick()
                waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "paid" }
                // Card plus cash is stored as the mixed payment method.
                assertEquals("mixed", stored("order", id)["payment_method"])
                assertEquals(1, printer.await(1).size)
                // The register stub must receive a receipt POST whose amount_qep field is 400.
                waitUntil(timeoutMillis = 20_000) { register.requests.any { it.startsWith("POST /receipt") && it.contains("\"amount_qep\":400") } }
            } finally {
                // Printers, fiscal config and cash shift are undone even when a check fails.
                PrinterStore.save(emptyList())
                fiscal(false)
                post("panel/cash-shift-close", mapOf("branch_id" to 1, "counted" to "4"))
            }
        } } }
    }

    @Test fun `the owner refunds a paid order's fiscal receipt from its panel`() {
        check(ProcessBuilder("bash", "stubs/netns-up.sh").inheritIO().start().waitFor() == 0) { "the test register needs its network namespace" }
        FiscalRegisterStub("10.213.0.1").use { register -> runComposeUiTest {
            val ctx = ownerCtx(1)
            fun fiscal(on: Boolean) = runBlocking {
                StaffNet.repository.fiscalConfigSave(1, "smartone", "10.213.0.1", "${register.port}", "", "", "", "M-1", "", "Kassir", "", "18", test = true, enabled = on)
                FiscalCoordinator.isEnabled(1, force = true)
            }
            fiscal(true)
            val id = orderOf("FR$t")
            post("panel/order-payment-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "card"))
            try {
                // The sale receipt was issued earlier (at the till), so the panel reads it from the server.
                runBlocking { FiscalCoordinator.run("sale", 1, id, fiscalPrint = true) }
                setContent { OrdersScreen(ctx) }
                shown("#$id"); onNodeWithText("#$id").performClick()
                shown("fiscal_refund"); onNodeWithText("fiscal_refund").performClick()
                // The last fiscal_refund node is the confirmation's button.
                onAllNodesWithText("fiscal_refund").onLast().performClick()
                // The fiscal document list is polled until an ok refund for this order shows with
                // total_qep 400.
                waitUntil(timeoutMillis = 20_000) {
                    (runBlocking { StaffNet.repository.fiscalDocList(1) } as az.noqta.desktop.staff.data.ApiResult.Success).data
                        .any { it.op == "refund" && it.order_id.toString() == id && it.ok == true && it.total_qep == 400 }
                }
            } finally {
                // Fiscalization is switched off for the branch even when a check fails.
                fiscal(false)
            }
        } }
    }

    @Test fun `a courier's cash is handed in on the delivery board`() = runComposeUiTest {
        val ctx = managerCtx()
        val courier = stub.store.add("employee", mapOf("name" to "Kassa$t", "position" to "courier", "branch_id" to 1))
        val id = orderOf("H$t", type = "delivery")
        // The seeded order is written straight into the store as delivered, paid in cash and held
        // by the courier, so the board owes the courier's cash.
        stub.store.find("order", id)!!.putAll(mapOf("status" to "delivered", "payment_status" to "paid", "payment_method" to "cash", "courier_eid" to courier["id"]))
        setContent { DeliveryScreen(ctx) }
        shown("Kassa$t")
        // The hand-in field follows the courier's name on the board.
        fieldAfter("Kassa$t").performTextReplacement("3.50")
        // The hand-in button is the one beside this courier's name.
        onNode(hasText("dlv_handin") and hasAnySibling(hasText("Kassa$t"))).performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("courier_handin").any { it["courier_eid"] == courier["id"] } }
        val h = stub.records("courier_handin").single { it["courier_eid"] == courier["id"] }
        // The order's 4.0 is owed, 3.50 is counted, and diff is counted minus amount: 3.5 − 4.0 =
        // −0.5.
        assertEquals(listOf(4.0, 3.5, -0.5), listOf(h["amount"], h["counted"], h["diff"]))
    }

    @Test fun `the booking settings are changed`() = runComposeUiTest {
        // Branch 2, so the settings written here stay apart from branch 1's.
        val ctx = managerCtx().copy(branchId = 2)
        setContent { ReservationsScreen(ctx) }
        onNodeWithText("res_tab_settings").performClick()
        shown("res_s_buffer")
        fieldAfter("res_s_duration").performTextReplacement("60")
        onNodeWithText("save").performScrollTo().performClick()
        // The config is looked up by branch id as a string and carries duration exactly as typed,
        // "60".
        waitUntil(timeoutMillis = 5_000) { stub.records("reservation-config").any { it["branch_id"].toString() == "2" && it["duration"] == "60" } }
    }

    @Test fun `a banquet is edited and part of its prepayment refunded`() = runComposeUiTest {
        val ctx = managerCtx().copy(branchId = 2)
        // Booked three days ahead at 18:00, with 20.0 of its 50.0 total prepaid in cash.
        val b = stub.store.add("banquet", mapOf("branch_id" to "2", "name" to "Bq$t", "guests" to 10, "note" to "", "status" to "booked",
            "sched_at" to DDate.today().plusDays(3).toString() + " 18:00:00", "items" to listOf<Any>(), "total" to 50.0, "prepaid" to 20.0,
            "prepaid_by" to mutableMapOf<String, Any?>("cash" to 20.0)))
        setContent { BanquetsScreen(ctx) }
        shown("bq_edit")
        onNodeWithText("bq_edit").performClick()
        shown("bq_note")
        fieldAfter("bq_note").performTextReplacement("Yubiley $t")
        fieldAfter("bq_guests").performTextReplacement("12")
        // The last ok is the edit dialog's confirm.
        onAllNodesWithText("ok").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stored("banquet", b["id"])["note"] == "Yubiley $t" }
        // The guests field's text 12 is stored as the number 12.
        assertEquals(12, stored("banquet", b["id"])["guests"])
        // The edit opened with the banquet's time and kept it.
        assertEquals(DDate.today().plusDays(3).toString() + " 18:00:00", stored("banquet", b["id"])["sched_at"])
        shown("bq_refund_btn")
        onNodeWithText("bq_refund_btn").performClick()
        shown("bq_amount")
        fieldAfter("bq_amount").performTextReplacement("5")
        onAllNodesWithText("ok").onLast().performClick()
        // Refunding 5 of the 20.0 prepaid leaves 15.0.
        waitUntil(timeoutMillis = 5_000) { stored("banquet", b["id"])["prepaid"] == 15.0 }
        // One refund record for this banquet, 5.0 paid back in cash, the method the prepayment was
        // taken in.
        assertEquals(listOf(5.0, "cash"), stub.records("banquet_refund").single { it["banquet_id"] == b["id"] }.let { listOf(it["amount"], it["method"]) })
    }

    @Test fun `a shop sale is held for a guest and taken up again`() = runComposeUiTest {
        // A shop context, whose new-order screen offers the hold action.
        val ctx = shopCtx()
        menuItem("Köynək$t", 25.0)
        // The table is named like the client, and holding the sale for it fills hold_name.
        post("panel/table-create", mapOf("branch_id" to 2, "name" to "Leyla$t"))
        post("panel/cash-shift-open", mapOf("branch_id" to 2, "opening_float" to "0"))
        var takenUp by mutableStateOf(false)
        // The flag swaps the new-order screen for the orders list once the sale is held.
        setContent { if (takenUp) OrdersScreen(ctx) else NewOrderScreen(ctx) }
        shown("Leyla$t")
        onNodeWithText("Leyla$t").performScrollTo().performClick()
        field(0).performTextReplacement("Köynək$t")
        tile("Köynək$t")
        onNodeWithText("shop_hold").performScrollTo().performClick()
        shown("shop_hold_btn")
        onNodeWithText("shop_hold_btn").performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["hold_name"] == "Leyla$t" } }
        val o = stub.records("order").single { it["hold_name"] == "Leyla$t" }
        val until = DDate.today().plusDays(1)
        // The held order's name is a pause sign, tomorrow's date as dd.MM and the client's name;
        // hold_until is tomorrow's ISO date.
        assertEquals(listOf("⏸ ${until.format(DateTimeFormatter.ofPattern("dd.MM"))} Leyla$t", until.toString()), listOf(o["name"], o["hold_until"]))
        takenUp = true
        shown("#${o["id"]}")
        onNodeWithText("#${o["id"]}").performClick()
        shown("pay_btn")
        onNodeWithText("pay_btn").performClick()
        shown("pay_print_receipt")
        onNodeWithText("pay_print_receipt").performClick()
        onAllNodesWithText("pay_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stored("order", o["id"])["payment_status"] == "paid" }
        // Counted 25 matches the shirt's 25.0 taken in cash on a zero opening float.
        post("panel/cash-shift-close", mapOf("branch_id" to 2, "counted" to "25"))
    }

    @Test fun `a clothing item is picked by size and colour`() = runComposeUiTest {
        val ctx = shopCtx()
        // Four variants of one model: sizes S and M in two colours each.
        for (z in listOf("S", "M")) for (c in listOf("Qara", "Ağ"))
            // Size M costs 30.0 and S 28.0; only M in Ağ has 4 in stock, the rest 2.
            menuItem("Don$t $z $c", if (z == "M") 30.0 else 28.0, mapOf("model" to "Don$t", "size" to z, "color" to c, "goods_qty" to if (z == "M" && c == "Ağ") 4 else 2))
        post("panel/table-create", mapOf("branch_id" to 2, "name" to "Aysel$t"))
        setContent { NewOrderScreen(ctx) }
        shown("Aysel$t")
        onNodeWithText("Aysel$t").performScrollTo().performClick()
        onNodeWithText("shop_mx_pick_btn").performClick()
        shown("Don$t")
        onNodeWithText("Don$t").performClick()
        // The one clickable node showing both M and a stock of 4 is the M in Ağ variant.
        onNode(hasText("M") and hasText("4") and hasClickAction()).performClick()
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "Aysel$t" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "Aysel$t" }["items"] as List<Map<String, Any?>>
        // A single line for the chosen variant at the M price of 30.0.
        assertEquals(listOf("Don$t M Ağ" to 30.0), items.map { it["title"] to it["price"] })
    }

    @Test fun `the owner opens the hall and the kitchen from the sidebar, and opens and closes the cash shift`() = runComposeUiTest {
        ownerCtx(1)
        // The full shell, on the session set by ownerCtx(1).
        setContent { Shell(AppState.session!!) }
        for (item in listOf("nav_hall", "nav_kds")) {
            shown(item)
            onNodeWithText(item).performClick()
            // The composition settles before the check, so an unavailable-section notice would be
            // found.
            waitForIdle()
            assertEquals(0, onAllNodesWithText("desk_section_unavailable").fetchSemanticsNodes().size, item)
        }
        onNodeWithText("nav_cashshift").performClick()
        shown("cash_closed_state")
        // The first text field on the closed-shift view is taken as the opening float, set to 0.
        field(0).performTextReplacement("0")
        onNodeWithText("cash_open").performClick()
        shown("cash_close")
        // The first cash_close press opens a dialog, which holds a second cash_close and a count
        // field.
        onNodeWithText("cash_close").performClick()
        shown("cash_close")
        // The last text field is the dialog's counted amount.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("0")
        onAllNodesWithText("cash_close").onLast().performClick()
        // The shift counts as closed once branch 1 has no open cash_shift record.
        waitUntil(timeoutMillis = 5_000) { stub.records("cash_shift").none { it["branch_id"].toString() == "1" && it["status"] == "open" } }
    }

    @Test fun `the shell shows the fiscal coordinator's messages`() = runComposeUiTest {
        ownerCtx(1)
        setContent { Shell(AppState.session!!) }
        shown("nav_cashshift")
        // The message is emitted again on each poll until one emission succeeded and the shell's
        // toast shows it.
        waitUntil(timeoutMillis = 5_000) { FiscalCoordinator._events.tryEmit("Fiskal $t") && Toast.last == "Fiskal $t" }
    }

    @Test fun `a branch without an order-type config offers dine-in, pickup and delivery once each`() = runComposeUiTest {
        // A fresh restaurant branch with no order-type config saved.
        val b = stub.store.add("branch", mapOf("title" to "Yeni$t", "business_type" to "restaurant"))
        val ctx = managerCtx().copy(branchId = b["id"] as Int)
        setContent { NewOrderScreen(ctx) }
        shown("order_type_pickup")
        // Each of the three default types has exactly one button.
        assertEquals(listOf(1, 1, 1), listOf("order_type_dine_in", "order_type_pickup", "order_type_delivery").map { onAllNodesWithText(it).fetchSemanticsNodes().size })
    }

    @Test fun `the closed bills of the shift are refreshed`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { OrdersScreen(ctx) }
        shown("orders_tab_closed")
        onNodeWithText("orders_tab_closed").performClick()
        // The wait goes on until the closed tab shows its two refresh buttons.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("mon_refresh").fetchSemanticsNodes().size == 2 }
        // The order is made and paid only after the tab has loaded, so it can show only after a
        // refresh.
        val id = orderOf("S$t")
        post("panel/order-payment-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "cash"))
        // The last refresh button reloads the closed bills.
        onAllNodesWithContentDescription("mon_refresh").onLast().performClick()
        shown("S$t")
    }

    @Test fun `a banquet combo is built from dishes at its own price and sent`() = runComposeUiTest {
        val ctx = managerCtx()
        menuItem("Kabab$t", 12.0)
        stub.store.add("combo", mapOf("title_az" to "Ziyafət$t", "title_en" to "Ziyafət$t", "title_ru" to "Ziyafət$t", "price" to 100.0,
            "kind" to "banquet", "all_items" to 1))
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "B$t"))
        setContent { NewOrderScreen(ctx) }
        shown("nav_combo")
        onNodeWithText("B$t").performScrollTo().performClick()
        onNodeWithText("nav_combo").performClick()
        onNodeWithText("Ziyafət$t").performClick()
        shown("banquet_price_input")
        // the dish is searched for: the list holds every dish of the menu
        val bq = androidx.compose.ui.test.hasTestTag("bq-search")
        // The search input is found either by its own bq-search tag or by sitting inside a tagged
        // node.
        onNode(hasSetTextAction() and (bq or androidx.compose.ui.test.hasAnyAncestor(bq))).performTextReplacement("Kabab$t")
        onNodeWithText("Kabab$t / ", substring = true).performClick()
        // Two taps on the dish's row give a quantity of 2.
        onNodeWithText("Kabab$t / ", substring = true).performClick()
        // 90 overrides both the combo's 100.0 and the dishes' 2 × 12.0.
        fieldAfter("banquet_price_input").performTextReplacement("90")
        onNodeWithText("new_order_add_btn").performClick()
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "B$t" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "B$t" }["items"] as List<Map<String, Any?>>
        // One line titled with the combo and 2× the dish, at the typed 90.0.
        assertEquals(listOf("Ziyafət$t: 2× Kabab$t" to 90.0), items.map { it["title"] to it["price"] })
    }

    @Test fun `a banquet sent to the kitchen from the new order prints its ticket`() = runComposeUiTest {
        val ctx = managerCtx()
        menuItem("Qutab$t", 3.0)
        PrinterStub(0, File("target/printer-jobs/bq$t")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "K", address = "127.0.0.1", port = printer.port, runner = true)))
            try {
                setContent { NewOrderScreen(ctx) }
                field(0).performTextReplacement("Qutab$t")
                tile("Qutab$t")
                // Banquet mode is switched on, and then the kitchen switch it shows.
                switch("bq_title").performScrollTo().performClick()
                shown("bq_kitchen_on")
                switch("bq_kitchen_on").performScrollTo().performClick()
                fieldAfter("bq_note").performTextReplacement("Nişan $t")
                onNodeWithText("bq_save").performScrollTo().performClick()
                waitUntil(timeoutMillis = 5_000) { stub.records("banquet").any { it["note"] == "Nişan $t" } }
                // The stored banquet is flagged as sent to the kitchen.
                assertEquals(true, stub.records("banquet").single { it["note"] == "Nişan $t" }["kitchen_sent"])
                // Sending to the kitchen prints exactly one ticket.
                assertEquals(1, printer.await(1).size)
            } finally {
                PrinterStore.save(emptyList())
            }
        }
    }

    @Test fun `a shop sale finds its client by phone, asks an item's serial and takes a typed quantity`() = runComposeUiTest {
        // Branch 2 as a shop, under the owner's session.
        val ctx = ownerCtx(2, "Gənclik", "shop")
        // Nine digits: 70 followed by the last seven characters of t, padded on the left with
        // zeros when shorter.
        val phone = "70" + t.padStart(7, '0').takeLast(7)
        // The client's spending has reached the loyalty card's second level; the phone has its own price there.
        stub.store.add("loyalty-card", mapOf("lvl_name" to listOf("Silver", "Gold"), "lvl_from" to listOf("0", "100"), "lvl_pct" to listOf("5", "10")))
        // A spend of 150.0 is past the second level's threshold of 100, so the client sits at the
        // level with 10%.
        stub.store.add("guest", mapOf("phone" to "+994$phone", "name" to "Müştəri$t", "branch_id" to "2", "total_spent" to 150.0))
        // The phone needs a serial, and level "2" has its own price of 250.0 instead of the base
        // 300.0.
        menuItem("Telefon$t", 300.0, mapOf("serial_req" to 1, "level_prices" to mapOf("2" to 250.0)))
        menuItem("Qab$t", 2.0)
        setContent { NewOrderScreen(ctx) }
        shown("order_type_pickup")
        // Pickup, so the guest phone field is shown.
        onNodeWithText("order_type_pickup").performClick()
        fieldAfter("guest_phone_label").performTextReplacement(phone)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Müştəri$t", substring = true).fetchSemanticsNodes().isNotEmpty() }   // with the level's note
        onNodeWithText("Müştəri$t", substring = true).assertIsDisplayed()   // the chip beside the phone field gets its width
        field(0).performTextReplacement("Telefon$t")
        tile("Telefon$t")
        shown("desk_shop_serial_ask")
        // The last text field is the serial dialog's.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("SN-$t")
        onNodeWithText("weight_add").performClick()
        field(0).performTextReplacement("Qab$t")
        tile("Qab$t")
        // Two quantity fields show 1, one for each line.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction() and hasText("1")).fetchSemanticsNodes().size == 2 }
        onAllNodes(hasSetTextAction() and hasText("1")).onFirst().performTextReplacement("3")
        field(0).performClick()   // the typed quantity is taken when the field is left
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["phone"].toString().endsWith(phone) } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["phone"].toString().endsWith(phone) }["items"] as List<Map<String, Any?>>
        // The phone sells at its level price of 250.0 with the serial in its note; the bowl is 2.0
        // less 10%, so 1.8, at quantity 3.
        assertEquals(setOf(listOf("Telefon$t", 1, "S/N: SN-$t", 250.0), listOf("Qab$t", 3, "", 1.8)), items.map { listOf(it["title"], it["qty"], it["note"], it["price"]) }.toSet())
    }

    /** The stored order line titled [title], of any order. */
    @Suppress("UNCHECKED_CAST")
    private fun storedLine(title: String) = stub.records("order").flatMap { (it["items"] as? List<Map<String, Any?>>).orEmpty() }.firstOrNull { it["title"] == title }

    /** Types [amount] into the open amount dialog and adds it, after an empty amount was refused. */
    private fun ComposeUiTest.weigh(amount: String) {
        // The amount dialog is waited for before anything else is pressed.
        shown("desk_shop_amount_ask")
        // The press with an empty amount must leave the dialog open, or the next steps would find
        // no field.
        onNodeWithText("weight_add").performClick()
        // The last text field is the dialog's amount.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement(amount)
        onNodeWithText("weight_add").performClick()
    }

    /** Sends the order and finds its line [title] stored at [price]. */
    private fun ComposeUiTest.sentAt(title: String, price: Double) {
        // The last waiter_send is pressed, so this works in the new-order screen and in an order's
        // editor.
        onAllNodesWithText("waiter_send").onLast().performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { storedLine(title) != null }
        // The line's price must equal the given amount exactly.
        assertEquals(price, storedLine(title)!!["price"])
    }

    @Test fun `a weighed item asks its weight and is sent as one line priced for it`() = runComposeUiTest {
        val ctx = ownerCtx(1)
        // Sold by weight, at 20.0 per whole unit.
        menuItem("Ət$t", 20.0, mapOf("sold_by_weight" to 1))
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "W$t"))
        newOrderAt(ctx, "W$t", "Ət$t")
        // 350 is typed, and the line then shows it in grams.
        weigh("350")
        shown("Ət$t (350 q)")
        // 350 g at 20.0 per kilogram costs 20.0 × 0.35 = 7.0.
        sentAt("Ət$t (350 q)", 7.0)
    }

    /** Opens order [id]'s editor from its panel on the orders screen, then finds and taps [item]. */
    private fun ComposeUiTest.editorTap(ctx: az.noqta.desktop.sections.Ctx, id: String, item: String) {
        setContent { OrdersScreen(ctx) }
        shown("#$id")
        onNodeWithText("#$id").performClick()
        shown("order_add_items")
        // The number of text fields before the editor opens; the editor's search field is the
        // first one past it.
        val page = fields()
        // A press can land while the panel is still settling after it opened; it is pressed again then.
        repeat(3) { if (fields() <= page) runCatching { onNodeWithText("order_add_items").performClick(); waitUntil(timeoutMillis = 5_000) { fields() > page } } }
        // The new field at index page is the editor's dish search.
        field(page).performTextReplacement(item)
        tile(item)
    }

    @Test fun `a weighed item added to an open order asks its weight`() = runComposeUiTest {
        val ctx = managerCtx()
        menuItem("Ət$t", 20.0, mapOf("sold_by_weight" to 1))
        // The order is made with orderOf and opened in its editor, where the weighed dish is
        // tapped.
        editorTap(ctx, orderOf("E$t"), "Ət$t")
        weigh("350")
        sentAt("Ət$t (350 q)", 7.0)
    }

    @Test fun `a serial-required item added to an open order on a shop branch asks its serial`() = runComposeUiTest {
        val ctx = ownerCtx(2, "Gənclik", "shop")
        menuItem("Planşet$t", 200.0, mapOf("serial_req" to 1))
        // A pickup order in branch 2, created with 2.0 passed to orderOf.
        editorTap(ctx, orderOf("P$t", "pickup", 2.0, branch = 2), "Planşet$t")
        shown("desk_shop_serial_ask")
        onNodeWithText("weight_add").assertIsNotEnabled()   // an empty serial is refused
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("SN-$t")
        onNodeWithText("weight_add").performClick()
        onNodeWithText("desk_shop_checkout").performScrollTo().performClick()   // the shop's one check-out action
        waitUntil(timeoutMillis = 8_000) { storedLine("Planşet$t") != null }
        // The serial is stored in the line's note.
        assertEquals("S/N: SN-$t", storedLine("Planşet$t")!!["note"])
    }

    @Test fun `a shop item sold by the metre is sent priced for its length`() = runComposeUiTest {
        val ctx = ownerCtx(2, "Gənclik", "shop")
        menuItem("Kabel$t", 4.0, mapOf("sold_by_weight" to 1, "measure_unit" to "m"))
        setContent { NewOrderScreen(ctx) }
        shown("order_type_pickup")
        onNodeWithText("order_type_pickup").performClick()
        field(0).performTextReplacement("Kabel$t")
        tile("Kabel$t")
        // The comma in 2,5 is read as a decimal point, and the title shows 2.5 m.
        weigh("2,5")
        // 2.5 metres at 4.0 each gives 10.0.
        sentAt("Kabel$t (2.5 m)", 10.0)
    }

    @Test fun `a table is added from the table pick and deleted again`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { NewOrderScreen(ctx) }
        shown("new_order_new_table")
        // The typed name shows in the field at once, so the stored table is waited for; a press can land while
        // the loaded tables move the row, so the name is typed and pressed again then.
        repeat(3) {
            if (stub.records("table").none { it["name"] == "Yeni$t" }) runCatching {
                fieldAfter("new_order_new_table").performTextReplacement("Yeni$t")
                // The first add icon belongs to the new-table field.
                onAllNodesWithContentDescription("new_order_table_add").onFirst().performClick()
                // Each try gives the stored table up to 2 seconds before the next try types again.
                waitUntil(timeoutMillis = 2_000) { stub.records("table").any { it["name"] == "Yeni$t" } }
            }
        }
        // Exactly one table of that name, so the retries made no duplicate.
        waitUntil(timeoutMillis = 5_000) { stub.records("table").count { it["name"] == "Yeni$t" } == 1 }
        shown("Yeni$t")
        // The pick shows the delete button; a press can land while the list still moves, so it is pressed again then.
        repeat(3) {
            if (onAllNodesWithContentDescription("new_order_table_delete").fetchSemanticsNodes().isEmpty()) runCatching {
                onNodeWithText("Yeni$t").performScrollTo().performClick()
                waitUntil(timeoutMillis = 2_000) { onAllNodesWithContentDescription("new_order_table_delete").fetchSemanticsNodes().isNotEmpty() }
            }
        }
        // The first delete icon belongs to the picked table.
        onAllNodesWithContentDescription("new_order_table_delete").onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("table").none { it["name"] == "Yeni$t" } }
        // The table must leave the store and then the screen.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Yeni$t").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun `a delivery to a zone adds the zone's fee and is sent with its time and waiter`() = runComposeUiTest {
        // A fresh branch, so its order-type config and its one order can be found by branch id.
        val b = stub.store.add("branch", mapOf("title" to "Zona$t", "business_type" to "restaurant"))
        val ctx = managerCtx().copy(branchId = b["id"] as Int)
        // New zones, as the settings' order types send them: without ids.
        post("panel/ordertype-config-save", mapOf("branch_id" to b["id"], "types" to
            """{"dine_in":{"enabled":1},"delivery":{"enabled":1,"zones":[{"id":"","name_az":"Xətai$t","price":5,"free_from":0},{"id":"","name_az":"Yasamal$t","price":3,"free_from":0}]}}"""))
        val waiter = stub.store.add("employee", mapOf("name" to "Ofisiant$t", "branch_id" to b["id"]))
        menuItem("Pizza$t", 10.0)
        var board by mutableStateOf(false)
        setContent { if (board) DeliveryScreen(ctx) else NewOrderScreen(ctx) }
        // The delivery type is picked with pickType, given the dish's name.
        pickType("delivery", "Pizza$t")
        fieldAfter("guest_phone_label").performTextReplacement("501234567")
        fieldAfter("order_address").performTextReplacement("Nizami 1")
        // The zone with a 3.0 fee is chosen.
        shown("Yasamal$t")   // the zones come with the type config, read after the screen opens
        onNodeWithText("Yasamal$t").performScrollTo().performClick()
        // Turning on a set delivery time shows the time field.
        switch("new_order_deliver_at").performScrollTo().performClick()
        "19:30".forEach { fieldAfter("new_order_deliver_time").performTextInput("$it") }   // typed key by key
        // The waiter is picked by name.
        onNodeWithText("Ofisiant$t").performScrollTo().performClick()
        field(0).performTextReplacement("Pizza$t")
        tile("Pizza$t")
        // The fee row shows once a dish is in the order.
        shown("dlv_fee")
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["branch_id"].toString() == b["id"].toString() } }
        val o = stub.records("order").single { it["branch_id"].toString() == b["id"].toString() }
        // The fee is 3.0 and the total 10.0 + 3.0 = 13.0. The time is today at 19:30, and the
        // waiter is the seeded employee.
        assertEquals(listOf<Any?>(3.0, 13.0, "${DDate.today()} 19:30", waiter["id"]), listOf(o["delivery_fee"], o["total"], o["deliver_at"], o["waiter_eid"]))
        // Switching to the board must also show the order's zone name.
        board = true   // the delivery board names the order's zone
        shown("Yasamal$t")
    }

    @Test fun `a cashier's discount on a new order waits for a manager's PIN`() = runComposeUiTest {
        // The session is replaced by a cashier's login, and the context is built on it for branch
        // 1 in pos.
        val ctx = runBlocking {
            stub.hashCode()
            AppState.set(AppState.parseIdentity(az.noqta.desktop.core.Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json)!!)
            az.noqta.desktop.sections.Ctx(AppState.session!!, 1, "pos")
        }
        menuItem("Şorba$t", 10.0)
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "D$t"))
        newOrderAt(ctx, "D$t", "Şorba$t")
        // 10 typed in the discount field; as the 10% of 10.0 below shows, it is read as a percent
        // by default.
        fieldAfter("new_order_discount").performTextReplacement("10")
        onNodeWithText("waiter_send").performScrollTo().performClick()
        // Sending with a cashier's discount asks for a manager's PIN first.
        shown("approve_pin")
        fieldAfter("approve_pin").performTextReplacement("2222")
        onAllNodesWithText("ok").onLast().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "D$t" } }
        // 10% of 10.0 is a 1.0 discount, so the total is 9.0.
        assertEquals(listOf<Any?>(1.0, 9.0), stub.records("order").single { it["name"] == "D$t" }.let { listOf(it["discount"], it["total"]) })
    }

    @Test fun `a new order's money discount is taken off its total`() = runComposeUiTest {
        val ctx = managerCtx()
        menuItem("Kabab$t", 12.0)
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "M$t"))
        newOrderAt(ctx, "M$t", "Kabab$t")
        fieldAfter("new_order_discount").performTextReplacement("3")
        // The ₼ toggle turns the typed 3 into a money discount.
        onNodeWithText("₼").performClick()
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "M$t" } }
        // 12.0 less 3.0 leaves 9.0.
        assertEquals(listOf<Any?>(3.0, 9.0), stub.records("order").single { it["name"] == "M$t" }.let { listOf(it["discount"], it["total"]) })
    }

    /** A new restaurant branch with the order types [types] (as the settings' order types send them) and a table; the owner's context in it. */
    private fun typedBranch(types: String): az.noqta.desktop.sections.Ctx {
        // The manager's context is copied with the new branch id after the branch's types and a
        // table are saved.
        val ctx = managerCtx()
        val b = stub.store.add("branch", mapOf("title" to "Tip$t", "business_type" to "restaurant"))
        // The types JSON is saved as given, as one string field.
        post("panel/ordertype-config-save", mapOf("branch_id" to b["id"], "types" to types))
        post("panel/table-create", mapOf("branch_id" to b["id"], "name" to "S$t"))
        return ctx.copy(branchId = b["id"] as Int)
    }

    @Test fun `a dine-in order carries its type's service fee, also on lines added in its editor`() = runComposeUiTest {
        val ctx = typedBranch("""{"dine_in":{"enabled":1,"service_pct":10}}""")
        menuItem("Dolma$t", 12.0); menuItem("Ayran$t", 2.0)
        newOrderAt(ctx, "S$t", "Dolma$t")
        // 12.0 plus the 10% service fee of 1.2 gives 13.2 on screen.
        shown(moneyAzn(13.2))
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "S$t" } }
        // The stored order holds fee 1.2 and total 13.2; its id is kept for the editor step.
        val id = stub.records("order").single { it["name"] == "S$t" }.let { assertEquals(listOf<Any?>(1.2, 13.2), listOf(it["service_fee"], it["total"])); it["id"] }
        val order = Order.of(obj((runBlocking { Api.post("panel/order-get", mapOf("id" to id)) } as ApiResult.Ok).result))
        // The editor dialog is opened on the stored order in the new branch.
        setContent { OrderEditorDialog(order, ctx.branchId, false) {} }
        field(0).performTextReplacement("Ayran$t")
        tile("Ayran$t")
        // The added 2.0 line carries its own 0.2 service fee.
        shown(moneyAzn(0.2))
        onNodeWithText("waiter_send").performScrollTo().performClick()
        // (12.0 + 2.0) × 1.1 = 15.4 once the editor's lines are sent.
        waitUntil(timeoutMillis = 8_000) { stored("order", id)["total"] == 15.4 }
    }

    @Test fun `pickup takes an item's own pickup price and delivery its type's price percent`() = runComposeUiTest {
        val ctx = typedBranch("""{"dine_in":{"enabled":1},"pickup":{"enabled":1},"delivery":{"enabled":1,"price_pct":10}}""")
        // Base price 12.0, with its own pickup price of 10.0.
        menuItem("Plov$t", 12.0, mapOf("price_pickup" to 10.0))
        // Each round opens a fresh new-order screen for one type and checks its total.
        for ((type, total) in listOf("pickup" to 10.0, "delivery" to 13.2)) {
            setContent { NewOrderScreen(ctx) }
            pickType(type, "Plov$t")
            fieldAfter("guest_phone_label").performTextReplacement("501234567")
            if (type == "delivery") fieldAfter("order_address").performTextReplacement("Nizami 1")
            field(0).performTextReplacement("Plov$t")
            tile("Plov$t")
            // Pickup takes 10.0, and delivery 12.0 plus the 10% price percent, 13.2.
            shown(moneyAzn(total))
            onNodeWithText("waiter_send").performScrollTo().performClick()
            waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["branch_id"].toString() == "${ctx.branchId}" && it["order_type"] == type } }
            // Each type's order is found by branch and order_type, so the two rounds don't mix.
            assertEquals(total, stub.records("order").single { it["branch_id"].toString() == "${ctx.branchId}" && it["order_type"] == type }["total"])
        }
    }

    /** Opens the pay sheet of order [id] on the orders screen. */
    private fun androidx.compose.ui.test.ComposeUiTest.paySheet(ctx: az.noqta.desktop.sections.Ctx, id: String) {
        // The orders screen is set, the order's row is pressed until the panel shows pay_btn, then
        // the pay sheet is opened.
        setContent { OrdersScreen(ctx) }
        shown("#$id")
        // Pressed again if a press landed before the list's reload moved the row.
        repeat(3) {
            // The row is pressed only while no pay_btn is on screen, and a timeout is swallowed so
            // the next round can try again.
            if (onAllNodesWithText("pay_btn").fetchSemanticsNodes().isEmpty()) {
                onNodeWithText("#$id").performClick()
                runCatching { shown("pay_btn", timeout = 3_000) }
            }
        }
        onNodeWithText("pay_btn").performClick()
        // The tip field shows that the pay sheet is open.
        shown("pay_tip")
    }

    @Test fun `an order is paid by card with a tip`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = orderOf("Tip$t")
        post("panel/cash-shift-open", mapOf("branch_id" to 1, "opening_float" to "0"))
        try {
            paySheet(ctx, id)
            onNodeWithText("payment_card").performClick()
            // A tip of 2 added to a card payment.
            fieldAfter("pay_tip").performTextReplacement("2")
            onNodeWithText("pay_print_receipt").performClick()
            onAllNodesWithText("pay_btn").onLast().performClick()
            waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "paid" }
            // The method is stored as card and the tip as 2.0.
            assertEquals(listOf<Any?>("card", 2.0), stored("order", id).let { listOf(it["payment_method"], it["tip"]) })
        } finally {
            // The shift is closed with 0 counted, since no cash was taken.
            post("panel/cash-shift-close", mapOf("branch_id" to 1, "counted" to "0"))
        }
    }

    @Test fun `a cashier's discount on an open order applies with a manager's PIN`() = runComposeUiTest {
        // The order is made under the manager's session; the cashier's login then replaces it.
        managerCtx()
        val id = orderOf("Pin$t", price = 10.0)
        val ctx = runBlocking {
            AppState.set(AppState.parseIdentity(az.noqta.desktop.core.Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json)!!)
            az.noqta.desktop.sections.Ctx(AppState.session!!, 1, "pos")
        }
        paySheet(ctx, id)
        // The first press of 10% asks for a manager's PIN.
        onNodeWithText("10%").performClick()
        shown("approve_pin")
        fieldAfter("approve_pin").performTextReplacement("2222")
        // After the PIN, 10% is pressed again to apply it.
        onNodeWithText("10%").performClick()
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["discount"] == 1.0 }
        // 10% of 10.0 gives a 1.0 discount, leaving 9.0.
        assertEquals(9.0, stored("order", id)["total"])
    }

    @Test fun `a custom discount with its reason is given on the delivery board's pay sheet`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = orderOf("Dc$t", type = "delivery", price = 20.0)
        // Set to ready, so the board offers the delivered button.
        post("panel/delivery-status", mapOf("id" to id, "status" to "ready"))
        setContent { DeliveryScreen(ctx) }
        shown("#$id")
        shown("dlv_mark_delivered")
        // Marking delivered opens the pay sheet with its discount options.
        onNodeWithText("dlv_mark_delivered").performClick()
        shown("disc_custom")
        onNodeWithText("disc_custom").performClick()
        // The custom discount dialog is titled with the order's number.
        shown("disc_title_order · #$id")
        fieldAfter("disc_custom").performTextReplacement("7.5")
        fieldAfter("new_order_disc_reason").performTextReplacement("Ad günü$t")
        onNodeWithText("new_order_discount").performClick()
        // 7.5% of 20.0 is 1.5.
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["discount"] == 1.5 }
        // A percent discount of 7.5, a total of 20.0 − 1.5 = 18.5, and the typed reason.
        assertEquals(listOf<Any?>("pct", 7.5, 18.5, "Ad günü$t"), stored("order", id).let { listOf(it["disc_kind"], it["disc_value"], it["total"], it["disc_reason"]) })
        // The pay sheet is back with the discounted order's due.
        shown("18.50")
        // Off the board, so that other tests find only their own cards' buttons.
        post("panel/delivery-status", mapOf("id" to id, "status" to "failed", "reason_key" to "other"))
    }

    @Test fun `an order paid online by its QR closes the QR sheet paid`() = runComposeUiTest {
        val ctx = managerCtx()
        // Online payment is enabled for branch 1 with a terminal, and disabled again in finally.
        post("panel/payment-config-save", mapOf("branch_id" to 1, "terminal" to "T$t", "enabled" to 1))
        try {
            val id = orderOf("Qr$t")
            paySheet(ctx, id)
            onNodeWithText("order_pay_qr_btn").performScrollTo().performClick()
            shown("pay_qr_hint")
            // Opening the QR sheet creates a pay-link record for the order.
            waitUntil(timeoutMillis = 5_000) { stub.records("pay-link").any { it["order_id"].toString() == id } }
            // The payment is marked from outside the sheet, and the sheet must notice it.
            post("panel/order-payment-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "card"))
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("pay_qr_hint").fetchSemanticsNodes().isEmpty() }
            // The panel then offers to mark the order unpaid.
            shown("order_mark_unpaid")
        } finally {
            post("panel/payment-config-save", mapOf("branch_id" to 1, "terminal" to "", "enabled" to 0))
        }
    }

    @Test fun `an order is paid as a guest's debt`() = runComposeUiTest {
        val ctx = managerCtx()
        val g = stub.store.add("debt-guest", mapOf("name" to "Borclu$t", "phone" to "+994551112233", "debt" to 0.0, "branch_id" to "1"))
        val id = orderOf("Debt$t")
        post("panel/cash-shift-open", mapOf("branch_id" to 1, "opening_float" to "0"))
        try {
            paySheet(ctx, id)
            onNodeWithText("order_payment_method_debt").performClick()
            shown("debt_search")
            fieldAfter("debt_search").performTextReplacement("Borclu$t")
            shown("Borclu$t")
            onNodeWithText("Borclu$t").performClick()
            // Choosing the debtor stores debt_guest_id on the order before payment.
            waitUntil(timeoutMillis = 5_000) { stored("order", id)["debt_guest_id"] == g["id"] }
            onNodeWithText("pay_print_receipt").performClick()
            onAllNodesWithText("pay_btn").onLast().performClick()
            waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "paid" }
            // The guest's debt rises from 0.0 to the order's 4.0.
            assertEquals(4.0, stored("debt-guest", g["id"])["debt"])
        } finally {
            post("panel/cash-shift-close", mapOf("branch_id" to 1, "counted" to "0"))
        }
    }

    @Test fun `an order is closed as a staff meal`() = runComposeUiTest {
        val ctx = managerCtx()
        val e = stub.store.add("employee", mapOf("name" to "Aşpaz$t", "branch_id" to 1))
        val id = orderOf("Sm$t")
        paySheet(ctx, id)
        // sm_title selects the staff meal and lists employees to choose from.
        onNodeWithText("sm_title").performClick()
        shown("Aşpaz$t")
        onNodeWithText("Aşpaz$t").performClick()
        onAllNodesWithText("pay_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["payment_status"] == "paid" }
        // Paid as staff_meal, with the last staff-meal record naming the chosen employee.
        assertEquals(listOf<Any?>("staff_meal", e["id"]), listOf(stored("order", id)["payment_method"], stub.records("staff-meal").last()["employee_id"]))
    }

    @Test fun `a loyalty card read on the pay sheet gives its level's discount`() = runComposeUiTest {
        val ctx = managerCtx()
        // One loyalty level giving 5% from zero spend.
        stub.store.add("loyalty-card", mapOf("stamp_count" to 6, "lvl_name" to "Qızıl", "lvl_from" to "0", "lvl_pct" to "5"))
        stub.store.add("guest", mapOf("name" to "Kart$t", "serial" to "9$t", "phone" to "+99455$t", "total_spent" to 100.0, "branch_id" to "1"))
        val id = orderOf("Card$t", price = 20.0)
        paySheet(ctx, id)
        fieldAfter("pay_card_code").performTextReplacement("9$t")
        // gift_check looks up the typed card code and shows its holder.
        onNodeWithText("gift_check").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Kart$t", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("pay_card_discount").performClick()
        // 5% of 20.0 gives a 1.0 discount.
        waitUntil(timeoutMillis = 5_000) { stored("order", id)["discount"] == 1.0 }
        // The card's serial is stored on the order.
        assertEquals("9$t", stored("order", id)["card_serial"])
    }

    @Test fun `a new order is put on a guest's debt`() = runComposeUiTest {
        val ctx = managerCtx()
        val g = stub.store.add("debt-guest", mapOf("name" to "Nisyə$t", "phone" to "+994552223344", "debt" to 0.0, "branch_id" to "1"))
        menuItem("Çay$t", 1.5)
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "N$t"))
        newOrderAt(ctx, "N$t", "Çay$t")
        // The debt_now switch shows the debtor search for the new order.
        switch("debt_now").performScrollTo().performClick()
        shown("debt_search")
        fieldAfter("debt_search").performTextReplacement("Nisyə$t")
        shown("Nisyə$t")
        onNodeWithText("Nisyə$t").performClick()
        onNodeWithText("waiter_send").performScrollTo().performClick()
        waitUntil(timeoutMillis = 8_000) { stub.records("order").any { it["name"] == "N$t" } }
        // The sent order carries the chosen debtor's id.
        assertEquals(g["id"], stub.records("order").single { it["name"] == "N$t" }["debt_guest_id"])
    }
}

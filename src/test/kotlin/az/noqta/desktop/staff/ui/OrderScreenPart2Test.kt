/*
 * Covers waiter hand-over, guest count and seats, reprints from the cash tab, banquets, and combo
 * and lunch courses on the staff UI, all against the shared BackendStub. The init block seeds
 * Şorba at 3 and Kabab at 9 once. menuId looks items up through the repository's menu list for
 * branch 1. order() creates a table and then a manual order whose cart is a JSON array of menu ids
 * and quantities. Printer tests start a PrinterStub, point PrinterStore at it with precheck or
 * runner set, count its jobs with await, and clear the printer list in finally.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.cash.CashShiftScreen
import az.noqta.desktop.staff.ui.hall.HallScreen
import az.noqta.desktop.staff.ui.order.OrderScreen
import az.noqta.desktop.ui.kit.DDate
import az.noqta.stubs.PrinterStub
import java.io.File
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff order screen's second part: waiter hand-over, guests and seats, combos, lunches and courses. */
@OptIn(ExperimentalTestApi::class)
class OrderScreenPart2Test {
    private val stub = BackendStub.shared()
    private val session: Session = waiterSession()
    private val repo = StaffNet.repository
    private val tag = System.nanoTime().toString().takeLast(5)

    init {
        // Both items are added together, so checking one of them is enough to seed only once.
        if (stub.records("menu").none { it["title_az"] == "Şorba" }) {
            stub.store.add("menu", names("Şorba") + mapOf("price" to "3", "in_stock" to 1))
            stub.store.add("menu", names("Kabab") + mapOf("price" to "9", "in_stock" to 1))
        }
    }

    /**
     * first throws if no item with that title is listed, and the cast throws unless the call
     * succeeded.
     */
    private fun menuId(t: String) = (runBlocking { repo.menuList("1") } as ApiResult.Success).data.first { it.title_az == t }.id
    /**
     * The default cart holds one Şorba, with its id put into the JSON string.
     */
    private fun order(table: String, cart: String = """[{"id":"${menuId("Şorba")}","qty":1}]"""): String = runBlocking {
        // Creates the table first so the manual order goes to a table that exists.
        Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to table))
        (repo.orderCreateManual("1", table, null, null, cart) as ApiResult.Success).data.id
    }

    @Test fun `the waiter hands an order to the manager`() = runComposeUiTest {
        val id = order("WH$tag")
        setContent { OrderScreen(session, 1, "WH$tag", id) {} }
        waitText("desk_waiter_hand")
        onNodeWithText("desk_waiter_hand").performClick()
        waitText("Manager")
        onNodeWithText("Manager").performClick()
        // After the hand-over the order carries the manager's name, and waiter_eid must read 1.
        waitFor { stored(id)["employee_name"] == "Manager" }
        assertEquals(1, stored(id)["waiter_eid"])
    }

    @Test fun `three guests are set and the lines are put on seats 1 and 2`() = runComposeUiTest {
        // One Şorba line and one Kabab line, in that order, for the seat check.
        val id = order("GS$tag", """[{"id":"${menuId("Şorba")}","qty":1},{"id":"${menuId("Kabab")}","qty":1}]""")
        setContent { OrderScreen(session, 1, "GS$tag", id) {} }
        waitText("ts_guests_title")
        onNodeWithText("ts_guests_title").performClick()
        waitText("ts_guests_count")
        // The count's minus and plus come first among the dialog's buttons.
        val plus = onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1]
        // Three presses must bring the order to three guests and show a third seat button.
        repeat(3) { plus.performClick() }
        waitText("ts_guest 3")
        // Matches come in screen order. Index 0 of ts_guest 1 belongs to the first line, and index
        // 1 of ts_guest 2 to the second.
        onAllNodesWithText("ts_guest 1")[0].performClick()
        onAllNodesWithText("ts_guest 2")[1].performClick()
        onNodeWithText("ts_save").performClick()
        waitFor { stored(id)["guests"] == 3 }
        // The titles are read once, while the seats are read again until they match.
        @Suppress("UNCHECKED_CAST") val items = stored(id)["items"] as List<Map<String, Any?>>
        // Seats come back in line order: Şorba on 1, Kabab on 2.
        waitFor { (stored(id)["items"] as List<*>).map { (it as Map<*, *>)["seat"] } == listOf(1, 2) }
        assertEquals(listOf("Şorba", "Kabab"), items.map { it["title"] })
    }

    @Test fun `the cash tab lists the shift's closed bills and prints one's receipt again`() = runComposeUiTest {
        PrinterStub(0, File("target/printer-jobs/cb$tag")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = printer.port, precheck = true)))
            try {
                val id = order("CB$tag")
                // Paying the full 3.0 closes the bill, so it belongs to the shift's closed bills.
                runBlocking { repo.orderPayPart(id, "cash", 3.0, null) }
                setContent { CashShiftScreen(1) }
                waitText("CB$tag")
                onNodeWithText("CB$tag").performClick()
                waitText("rc_btn")
                onNodeWithText("rc_btn").performClick()
                // The reprint is the only job this printer gets.
                assertEquals(1, printer.await(1).size)
            } finally {
                PrinterStore.save(emptyList())
            }
        }
    }

    @Test fun `a banquet is opened from the hall and saved, and its kitchen ticket is printed`() = runComposeUiTest {
        PrinterStub(0, File("target/printer-jobs/bq$tag")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "K", address = "127.0.0.1", port = printer.port, runner = true)))
            try {
                // Booked two days ahead at 19:00, with two Şorba at 3.0 making the total of 6.0.
                stub.store.add("banquet", mapOf("branch_id" to "1", "name" to "Bq$tag", "guests" to 8, "note" to "", "status" to "booked",
                    "sched_at" to DDate.today().plusDays(2).toString() + " 19:00", "total" to 6.0, "prepaid" to 0.0,
                    "items" to listOf(mapOf("id" to 1, "title" to "Şorba", "qty" to 2, "price" to 3.0, "note" to ""))))
                setContent { HallScreen(session, 1) }
                waitText("nav_banquets")
                onNodeWithText("nav_banquets").performClick()
                waitText("Bq$tag", substring = true)
                onNodeWithText("bq_edit").performClick()
                waitText("bq_note")
                // The last "ok" on screen is the edit dialog's save.
                onAllNodesWithText("ok").onLast().performClick()
                // Saving the banquet sends one kitchen ticket.
                assertEquals(1, printer.await(1).size)
            } finally {
                PrinterStore.save(emptyList())
            }
        }
    }

    @Test fun `a combo and a business lunch are added, a line moves to course 2 and the course is fired`() = runComposeUiTest {
        PrinterStub(0, File("target/printer-jobs/cl$tag")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "K", address = "127.0.0.1", port = printer.port, runner = true)))
            try {
                // The combo and lunch records take the menu ids as Int.
                val (soup, kebab) = menuId("Şorba").toInt() to menuId("Kabab").toInt()
                // The combo costs 10.0 with Şorba fixed, and one slot whose only option, Kabab,
                // adds 1.0.
                stub.store.add("combo", names("Kombo$tag") + mapOf("branch_id" to "1", "price" to 10.0, "kind" to "classic",
                    "fixed" to listOf(names("Şorba") + ("id" to soup)), "slots" to listOf(mapOf("name_az" to "Əsas", "options" to listOf(names("Kabab") + mapOf("id" to kebab, "in_stock" to 1, "extra" to 1.0))))))
                stub.store.add("bizlunch", names("Nahar$tag") + mapOf("branch_id" to "1", "price" to 7.0, "available_now" to true,
                    "courses_today" to listOf(mapOf("name_az" to "Birinci", "items" to listOf(names("Şorba") + mapOf("id" to soup, "in_stock" to 1))))))
                runBlocking { Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to "CL$tag")) }
                setContent { OrderScreen(session, 1, "CL$tag", null) {} }
                // The menu tiles carry the same names, so the dialog's choices are looked up only
                // among nodes inside a dialog.
                fun inDialog(t: String) = onNode(hasText(t, substring = true) and hasAnyAncestor(isDialog()))
                waitText("Kombo$tag")
                waitText("Nahar$tag")
                onNodeWithText("Kombo$tag").performClick()
                waitText("Əsas")
                // Matched by substring because the option's label goes on past the name, after the
                // plus.
                inDialog("Kabab +").performClick()
                inDialog("mod_add").performClick()
                onNodeWithText("Nahar$tag").performClick()
                waitText("Birinci")
                inDialog("Şorba").performClick()
                inDialog("mod_add").performClick()
                // The combo's line goes to course 2 before it is sent.
                waitFor { onAllNodesWithText("course 1").fetchSemanticsNodes().size == 2 }
                // Index 0 is the combo's line, the first one added.
                onAllNodesWithText("course 1")[0].performClick()
                inDialog("course 2").performClick()
                onNodeWithText("waiter_send").performClick()
                waitFor { stub.records("order").any { it["name"] == "CL$tag" } }
                // The order id is read back from the store as a string for stored.
                val id = stub.records("order").single { it["name"] == "CL$tag" }["id"].toString()
                @Suppress("UNCHECKED_CAST") fun lines() = (stored(id)["items"] as List<Map<String, Any?>>).map { Triple(it["title"], it["price"], it["course"]) }
                // The combo line is 10.0 + 1.0 extra = 11.0, titled with its fixed item and its
                // choice, on course 2. The lunch line stays at 7.0 on course 1.
                assertEquals(listOf(Triple("Kombo$tag: Şorba, Kabab", 11.0, 2), Triple("Nahar$tag: Şorba", 7.0, 1)), lines())
                // The sent lunch line moves to course 2, and course 2 is fired.
                waitText("course 1")
                // Only the lunch line is left on course 1, so one match is expected.
                onNodeWithText("course 1").performClick()
                inDialog("course 2").performClick()
                // lines()[1] is the lunch line, which must now be stored on course 2.
                waitFor { lines()[1].third == 2 }
                waitText("course_fire 2")
                onNodeWithText("course_fire 2").performClick()
                // Firing stores the course number as fired_course.
                waitFor { stored(id)["fired_course"] == 2 }
                // The kitchen gets a ticket at the send and one for the fired course.
                assertEquals(2, printer.await(2).size)
            } finally {
                PrinterStore.save(emptyList())
            }
        }
    }
}

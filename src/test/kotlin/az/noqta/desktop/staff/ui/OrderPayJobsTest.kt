package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.ui.order.OrderScreen
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff order screen's scan, discounts, loyalty card and the pay dialog's other methods, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class OrderPayJobsTest {
    private val stub = BackendStub.shared()
    private val session: Session = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json))
        AppState.session!!
    }
    private val repo = StaffNet.repository
    private val tag = System.nanoTime().toString().takeLast(5)

    init {
        if (stub.records("menu").none { it["title_az"] == "Su" })
            stub.store.add("menu", mapOf("title_az" to "Su", "title_en" to "Su", "title_ru" to "Su", "price" to "1.5", "in_stock" to 1, "barcode" to "4760000000017"))
    }

    private fun order(table: String, qty: Int = 2): String = runBlocking {
        Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to table))
        val id = (repo.menuList("1") as ApiResult.Success).data.first { it.title_az == "Su" }.id
        (repo.orderCreateManual("1", table, null, null, """[{"id":"$id","qty":$qty}]""") as ApiResult.Success).data.id
    }
    private fun stored(id: String) = stub.records("order").single { it["id"].toString() == id }
    private fun ComposeUiTest.waitText(t: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    private fun ComposeUiTest.waitFor(check: () -> Boolean) = waitUntil(timeoutMillis = 8_000, condition = check)

    @Test fun `a barcode typed in the menu search and Enter adds its item`() = runComposeUiTest {
        setContent { OrderScreen(session, 1, "S$tag", null) {} }
        waitText("Su")
        onNode(hasSetTextAction()).performTextInput("4760000000017")
        onNode(hasSetTextAction()).performImeAction()
        waitFor { onAllNodesWithText("Su").fetchSemanticsNodes().size == 2 } // the menu's tile and the new line
        onNodeWithText("waiter_send").performClick()
        waitFor { stub.records("order").any { it["name"] == "S$tag" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "S$tag" }["items"] as List<Map<String, Any?>>
        assertEquals(listOf("Su" to 1), items.map { it["title"] to it["qty"] })
    }
}

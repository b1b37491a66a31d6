package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StockCountTest {
    @Test fun `a count is created, its quantity entered and submitted`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Düyü")
        setContent { stockRoutes.getValue("stockcount")(ctx) }
        shown("sc_start")
        onNodeWithText("sc_start").performClick()
        shown("sc_create")
        onNodeWithText("sc_create").performClick()
        shown("sc_do")
        type(0, "Düyü")
        shown("Düyü")
        type(1, "7")
        onNodeWithText("sc_do").performClick()
        onAllNodesWithText("sc_do").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("count").last()["status"] == "done" }
        val m = stub.records("stock_move").single { it["ingredient_id"] == ing.toString() }
        assertEquals("in_surplus", m["col"])
        assertEquals(7.0, m["qty"])
    }
}

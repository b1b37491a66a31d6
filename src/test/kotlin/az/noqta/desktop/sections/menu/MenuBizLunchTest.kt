package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MenuBizLunchTest {
    @Test fun `a lunch is saved with its price, days and a dish per course`() = runComposeUiTest {
        val ctx = managerCtx()
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Mərci şorbası", "price" to "3"))
        val dish = stub.records("menu").last()["id"]
        setContent { MenuBizLunchScreen(ctx) }
        shown("bl_add")
        val page = fields()
        onNodeWithText("bl_add").performClick()
        shown("bl_course_add")
        type(page + 3, "9,5")
        onNodeWithText("bl_d6").performClick()
        onAllNodesWithText("Mərci şorbası").onFirst().performClick()
        onNodeWithText("bl_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("bizlunch").isNotEmpty() }
        val l = stub.records("bizlunch").last()
        assertEquals("9.5", l["price"])
        assertEquals(listOf(1, 2, 3, 4, 5, 6), l["days"])
        val courses = (l["courses_raw"] as Map<*, *>)["all"] as List<*>
        assertEquals(3, courses.size)
        assertEquals(listOf(dish.toString()), ((courses[0] as Map<*, *>)["items"] as List<*>).map { it.toString().removeSuffix(".0") })
        shown("bl_d1, bl_d2, bl_d3, bl_d4, bl_d5, bl_d6")
    }
}

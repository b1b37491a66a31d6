package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LoyaltyTest {
    @Test fun `the loyalty card settings are saved through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { LoyaltyScreen(ctx) }
        fun has(t: String) = onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        waitUntil(timeoutMillis = 15_000) { has("loyalty_save") || has("loyalty_edit") }
        if (!has("loyalty_save")) onNodeWithText("loyalty_edit").performClick()
        shown("loyalty_save")
        type(0, "Noqta Club")
        onNodeWithText("loyalty_save").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("loyalty-card").lastOrNull()?.get("title") == "Noqta Club" }
        assertEquals(listOf("discount"), stub.records("loyalty-card").last()["types"])
        shown("loyalty_edit")
    }
}

package az.noqta.desktop.sections.apps

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.menu.managerCtx
import az.noqta.desktop.sections.menu.stub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The online-menu site, through the apps route's screen, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class SubdomainTest {
    @AfterEach fun out() = runBlocking { AppState.logout() }

    @Test fun `a subdomain is requested and the site's style is saved`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { appsRoutes.getValue("subdomain")(ctx) }
        fun has(t: String) = onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        waitUntil(timeoutMillis = 8_000) { has("subdomain_submit") || has("subdomain_style_save") }
        // Another job may already have made the venue's site; then it is the one styled below.
        if (has("subdomain_submit")) {
            onNode(hasSetTextAction()).performTextInput("Baku_Cafe-1")
            onNodeWithText("subdomain_submit").performClick()
            waitUntil(timeoutMillis = 5_000) { stub.records("subdomain").lastOrNull()?.get("name") == "bakucafe-1" }
        }
        waitUntil(timeoutMillis = 5_000) { has("subdomain_style_save") }
        val style = (stub.records("subdomain").last()["style"].toString().toDouble().toInt() % 3) + 1
        onAllNodesWithText("$style").onFirst().performClick()
        onNodeWithText("subdomain_style_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("subdomain").last()["style"].toString() == "$style" }
    }
}

/*
 * Covers the loyalty card settings: saving a title through LoyaltyScreen, loading cashback levels
 * stored straight in the stub, and the wallet pass download with its Google link. The card may
 * already exist from earlier tests, so the first test opens the edit form when the save button is
 * not shown. The pass test points saveFileChooser at a temporary directory and clears it in
 * finally.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.ui.kit.saveFileChooser
import java.net.URI
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class LoyaltyTest {
    @Test fun `the loyalty card settings are saved through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { LoyaltyScreen(ctx) }
        fun has(t: String) = onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        // Up to 15 seconds while the screen loads the card; a missing card shows the form, an
        // existing one shows loyalty_edit.
        waitUntil(timeoutMillis = 15_000) { has("loyalty_save") || has("loyalty_edit") }
        if (!has("loyalty_save")) onNodeWithText("loyalty_edit").performClick()
        shown("loyalty_save")
        type(0, "Noqta Club")
        // The save button may sit below the visible area.
        onNodeWithText("loyalty_save").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("loyalty-card").lastOrNull()?.get("title") == "Noqta Club" }
        // With only the title typed, the saved card has discount as its only type.
        assertEquals(listOf("discount"), stub.records("loyalty-card").last()["types"])
        shown("loyalty_edit")
    }

    @Test fun `a cashback card's stored levels are loaded as they were saved`() {
        managerCtx()
        // The record is added straight to the stub's store, with levels as parallel lists: name,
        // lower bound and percent at each index.
        val card = stub.store.add("loyalty-card", mapOf("types" to listOf("cashback"), "lvl_name" to listOf("Gümüş"), "lvl_from" to listOf("0"), "lvl_pct" to listOf("3")))
        try {
            // force makes load read the records as they now stand; each index of the three lists
            // becomes one level.
            assertEquals(listOf(Triple("Gümüş", "0", "3")), runBlocking { MktPanelInfo.load(force = true) }!!.levels)
        } finally { stub.store.all("loyalty-card").remove(card) }
    }

    @Test fun `the card's wallet pass is saved and its Google Wallet link is followed`() = runComposeUiTest {
        val ctx = managerCtx()
        // The card's type is sent under the form key types[].
        runBlocking { Api.post("panel/loyalty-card-save", mapOf("types[]" to "discount", "title" to "Pass Club")) }
        val dir = Files.createTempDirectory("pass").toFile()
        saveFileChooser = { dir.resolve(it) }
        try {
            setContent { LoyaltyScreen(ctx) }
            shown("loyalty_download", 15_000)
            onNodeWithText("loyalty_download").performClick()
            // The name the screen suggests for the pass.
            val file = dir.resolve("loyalty-card.pkpass")
            waitUntil(timeoutMillis = 5_000) { file.length() > 0 }
            // A pkpass file is a ZIP archive; its pass.json must hold the card's title.
            val pass = ZipFile(file).use { z -> z.getInputStream(z.getEntry("pass.json")).readBytes().decodeToString() }
            assertTrue("\"Pass Club\"" in pass)
            val google = runBlocking { MktHttp.redirectTarget("pass/download-google") }
            // The Google link resolves to a redirect target on the local host where the stub runs.
            assertEquals("127.0.0.1", URI(google!!).host)
        } finally { saveFileChooser = null }
    }
}

/*
 * Makes and finishes a count through the app's client alone, then checks that the stock journal
 * lists the ingredient and, when opened, names the move's source as count #<id>.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StockMovesTest {
    @Test fun `the journal shows the moves a count made`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Zəfəran")
        val id = post("panel/count-create", mapOf("branch_id" to 1, "ingredient_ids" to ing.toString())).json.obj().i("id")
        // facts maps the ingredient id to its counted quantity as text; 3 against an empty balance
        // makes a surplus move.
        post("panel/count-save", mapOf("id" to id, "facts" to "{\"$ing\":\"3\"}"))
        post("panel/count-done", mapOf("id" to id))
        setContent { stockRoutes.getValue("stockmoves")(ctx) }
        shown("Zəfəran")
        onNodeWithText("Zəfəran").performClick()
        shown("count #$id")
    }
}

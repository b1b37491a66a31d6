/*
 * Shared helpers for the stock UI tests. They sign in as a manager through Api against
 * BackendStub.shared(), post forms through the same client, create ingredients, and wait for or
 * type into nodes. Tests find controls by waiting for their text and by field index. type and
 * fields count every node with a set-text action in screen order, so tests index from the end to
 * reach the fields of the newest sheet or line.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.Ctx
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking

/** The stand-in and a manager of branch 1 signed in, as the stock screens get them. */
internal fun managerCtx(): Ctx = runBlocking {
    BackendStub.shared()
    val r = Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123"))
    // The !! fails at once if login gives no identity; AppState.set makes it the signed-in user
    // the screens read.
    val s = AppState.parseIdentity(r.json)!!
    AppState.set(s)
    // Every test works as this manager on branch 1 unless it copies the Ctx with another branch.
    Ctx(s, 1, "stock")
}

/**
 * A getter, so each use asks BackendStub.shared() again.
 */
internal val stub get() = BackendStub.shared()

/** Stores through the app's own client, as another screen would have. */
internal fun post(path: String, form: Map<String, Any?>) = runBlocking { Api.post(path, form) }

/** A new ingredient (made as the menu's warehouse screen makes it); answers its id. */
internal fun ingredient(name: String): Any? {
    post("panel/ingredient-create", mapOf("name" to name, "unit" to "kg", "cost_per_unit" to "2"))
    // The newest ingredient record is taken as the one just created.
    return stub.records("ingredient").last()["id"]
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.shown(text: String, timeout: Long = 5_000) =
    waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.fields(): Int = onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size

/**
 * Replaces the whole text of the nth field, counting disabled fields too.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(n: Int, text: String) = onAllNodes(hasSetTextAction())[n].performTextReplacement(text)

/*
 * Helpers shared by the marketing screen tests: they sign a user in with Api.post, parse the reply
 * into an identity, store it with AppState.set and wrap it in a Ctx for branch 1 and the marketing
 * section. Other helpers save a guest through the CRM endpoint, wait for a label, or type into an
 * input chosen by its position. A test calls managerCtx or ownerCtx before setContent, because the
 * login needs BackendStub.shared() and Mkt.symbol already touched.
 */
package az.noqta.desktop.sections.marketing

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

/** The stand-in and a manager of branch 1 signed in, as the marketing screens get them. */
internal fun managerCtx(): Ctx = runBlocking {
    BackendStub.shared()
    // Mkt holds a global state; created here, outside any composition's snapshot.
    Mkt.symbol
    val r = Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123"))
    // The !! makes a failed login throw during setup, before any screen is drawn.
    val s = AppState.parseIdentity(r.json)!!
    AppState.set(s)
    Ctx(s, 1, "marketing")
}

/** The owner signed in (a token with no branch), with branch 1 picked. */
internal fun ownerCtx(): Ctx = runBlocking {
    BackendStub.shared()
    Mkt.symbol
    // The branch is picked by copying selectedBranchId = 1 into the parsed identity before it is
    // stored, so AppState and the Ctx agree on branch 1.
    val s = AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json)!!.copy(selectedBranchId = 1)
    AppState.set(s)
    Ctx(s, 1, "marketing")
}

internal val stub get() = BackendStub.shared()

/** A guest of branch 1 as the CRM saves it (panel/guest-save); its id. */
internal fun guest(name: String, phone: String, vararg more: Pair<String, Any?>): Any? = runBlocking {
    Api.post("panel/guest-save", mapOf("name" to name, "phone" to phone) + more)
    // The id is read back from the guest records, taking the last one with this phone, so a phone
    // saved twice yields the newer guest.
    stub.records("guest").last { it["phone"] == phone }["id"]
}

/**
 * Polls until some node's text equals the given text exactly (substring is off); waitUntil throws
 * after timeout milliseconds, five seconds by default, so a label that never appears fails the
 * test.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.shown(text: String, timeout: Long = 5_000) =
    waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(n: Int, text: String) = onAllNodes(hasSetTextAction())[n].performTextReplacement(text)

/*
 * Shared helpers for the staff screen tests. They sign in branch 1's waiter, find orders in
 * BackendStub's store, and set up a table with an order through StaffNet.repository, the way
 * another device would. They also wait up to eight seconds for a text or a condition.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking

/** The waiter of branch 1 signed in against the stand-in, as the staff screens get the session. */
internal fun waiterSession(): Session = runBlocking {
    AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json))
    // The call fails if the login did not leave a session in AppState.
    AppState.session!!
}

/**
 * The same title under the az, en and ru keys, for calls that need a title in all three languages.
 */
internal fun names(t: String) = mapOf("title_az" to t, "title_en" to t, "title_ru" to t)

/** The order [id] as the stand-in keeps it. */
internal fun stored(id: String) = BackendStub.shared().records("order").single { it["id"].toString() == id }

/** A new table [table] with an order of [qty] × the menu item [title], made as another device would make it. */
internal fun tableOrder(table: String, title: String, qty: Int): String = runBlocking {
    // The table must exist in branch 1 before an order can name it.
    Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to table))
    val repo = StaffNet.repository
    // The menu item is found by its title_az in branch 1's menu. first throws when no item has
    // that title, and the cast throws when the call did not succeed.
    val id = (repo.menuList("1") as ApiResult.Success).data.first { it.title_az == title }.id
    (repo.orderCreateManual("1", table, null, null, """[{"id":"$id","qty":$qty}]""") as ApiResult.Success).data.id
}

/**
 * By default the match is exact, unlike the substring matching in the test classes' own see
 * helpers.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitText(t: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Polls check until it returns true, failing the test after eight seconds.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitFor(check: () -> Boolean) = waitUntil(timeoutMillis = 8_000, condition = check)

package az.noqta.desktop.staff.data

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The staff data layer against the back-end stand-in: Retrofit calls and the realtime feed. */
class RepositoryStandInTest {
    init { BackendStub.shared() }

    @Test fun `an order made through the repository comes back in the list and reaches the hall's realtime stream`() =
        runBlocking {
            AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json))
            val repo = StaffNet.repository
            val table = (Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to "T9")).json).asJsonObject.get("id").asString
            val open = CompletableDeferred<Unit>()
            val events = async { withTimeout(10_000) { RealtimeClient.events(1).onEach { if (it == "hello") open.complete(Unit) }.take(2).toList() } }
            withTimeout(10_000) { open.await() }
            val made = repo.orderCreateManual("1", table, null, null, """[{"title":"Tea","price":2.5,"qty":2}]""")
            assertTrue(made is ApiResult.Success, made.toString())
            val list = repo.orderList("1") as ApiResult.Success
            assertEquals(5.0, list.data.last().total)
            assertEquals(listOf("hello", "order_changed"), events.await())
        }
}

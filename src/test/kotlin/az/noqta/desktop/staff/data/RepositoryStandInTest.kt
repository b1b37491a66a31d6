/*
 * Exercises StaffNet.repository against the shared BackendStub. It covers creating and listing
 * orders with the realtime feed open, part payments by gift card, guest deposit and bonus points,
 * and attaching a guest to an order by card serial or name search. Each test signs in through
 * Api's mapi/login and AppState, seeds data through panel endpoints or straight into the stub's
 * store, and reads the outcome back from the stub's records.
 */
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
    private val stub = BackendStub.shared()
    private val repo = StaffNet.repository
    /**
     * The last six digits of the nano clock are mixed into table names, phones and serials, so
     * records from repeated runs in the shared store don't collide.
     */
    private val tag = System.nanoTime().toString().takeLast(6)

    /**
     * Puts the parsed identity into AppState. Whichever account signed in last is the one the
     * following calls run as.
     */
    private suspend fun signIn(phone: String, password: String) =
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json))

    /** An order of 12.00 made by the waiter, as the pay dialog gets it. */
    private suspend fun order12(): String {
        signIn("503334455", "waiter123")
        // Signs in as the waiter, so every test's calls after order12 run with the waiter's
        // session, even where the owner signed in first. The cast to Success makes a failed
        // creation fail the test.
        return (repo.orderCreateManual("1", "G$tag", null, null, """[{"title":"Plov","price":12,"qty":1}]""") as ApiResult.Success).data.id
    }

    @Test fun `an order made through the repository comes back in the list and reaches the hall's realtime stream`() =
        runBlocking {
            AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json))
            val repo = StaffNet.repository
            // The table is created through the panel endpoint, and its id is used as the table for
            // the manual order.
            val table = (Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to "T9")).json).asJsonObject.get("id").asString
            val open = CompletableDeferred<Unit>()
            // The hello event completes open, and the order is only made after that. This way
            // order_changed is produced while the stream is listening. take(2) stops after hello
            // and the first order_changed.
            val events = async { withTimeout(10_000) { RealtimeClient.events(1).onEach { if (it == "hello") open.complete(Unit) }.take(2).toList() } }
            withTimeout(10_000) { open.await() }
            val made = repo.orderCreateManual("1", table, null, null, """[{"title":"Tea","price":2.5,"qty":2}]""")
            assertTrue(made is ApiResult.Success, made.toString())
            val list = repo.orderList("1") as ApiResult.Success
            // Two teas at 2.5 give a total of 5.0, and the new order is expected last in branch
            // 1's list.
            assertEquals(5.0, list.data.last().total)
            assertEquals(listOf("hello", "order_changed"), events.await())
        }

    @Test fun `a gift card checked by its code pays 12 of an order, keeping 8 and the move, and a void card is refused`() = runBlocking {
        signIn("501112233", "owner123")
        suspend fun issue() = Api.post("panel/giftcard-issue", mapOf("branch_id" to 1, "nominal" to "20")).json.asJsonObject
        // Issues two cards of nominal 20. Only the first card's code is kept, while the whole
        // record of the second is kept so it can be voided by id.
        val (code, void) = issue().get("code").asString to issue()
        Api.post("panel/giftcard-void", mapOf("id" to void.get("id").asString))
        val id = order12()
        // Checking the voided card's code yields an Error whose message is The card is void.
        assertEquals("The card is void", (repo.giftcardCheck(void.get("code").asString) as ApiResult.Error).message)
        assertEquals(20.0, (repo.giftcardCheck(code) as ApiResult.Success).data.balance)
        // Paying 12 of the order with method cert and the card's code takes the balance from 20 to
        // 8.
        assertTrue(repo.orderPayPart(id, "cert", 12.0, null, code = code) is ApiResult.Success)
        assertEquals(8.0, (repo.giftcardCheck(code) as ApiResult.Success).data.balance)
        val card = stub.records("giftcard").single { it["code"] == code }["id"]
        // The card's move is found through the giftcard record's id as card_id, and the charge is
        // stored as a negative amount, -12.0.
        assertEquals(-12.0, stub.records("giftcard-move").last { it["card_id"] == card }["amount"])
    }

    @Test fun `a guest with 30 on deposit pays an order of 12 from the account, leaving 18`() = runBlocking {
        val g = stub.store.add("guest", mapOf("name" to "Elvin", "phone" to "+99455${tag}0"))
        signIn("501112233", "owner123")
        // The owner tops up 30 in cash. order12 then switches the session to the waiter.
        Api.post("panel/guest-account-topup", mapOf("guest_id" to g["id"], "amount" to "30", "method" to "cash"))
        val id = order12()
        // The stored phone carries the +994 prefix, while the repository calls are given the
        // shorter form and are expected to find the guest. available shows the full 30 before
        // paying.
        assertEquals(30.0, (repo.guestPayInfo(id, "55${tag}0") as ApiResult.Success).data.available)
        assertTrue(repo.orderPayPart(id, "account", 12.0, null, phone = "55${tag}0") is ApiResult.Success)
        // 30 - 12 leaves 18 in the guest's acc_balance.
        assertEquals(18.0, stub.records("guest").single { it["id"] == g["id"] }["acc_balance"])
    }

    @Test fun `a guest with 100 points worth 5 qəpik, at most 50 percent, pays 5 by bonus and keeps 0 points`() = runBlocking {
        // A bonus loyalty card where each point is worth 0.05 and bonus may cover at most 50
        // percent. It is removed in finally so other tests see no bonus program.
        val card = stub.store.add("loyalty-card", mapOf("types" to listOf("bonus"), "pts_value" to "0.05", "pts_max_pct" to "50"))
        try {
            stub.store.add("guest", mapOf("name" to "Lalə", "phone" to "+99470${tag}0", "points" to 100.0))
            val id = order12()
            // 100 points × 0.05 = 5.0, which is below 50 percent of 12 (6.0), so the bonus limit
            // is 5.0.
            assertEquals(5.0, (repo.guestPayInfo(id, "70${tag}0") as ApiResult.Success).data.bonus?.max_amount)
            // 5.5 is over the 5.0 limit and is refused. Exactly 5.0 succeeds and uses up all 100
            // points.
            assertTrue(repo.orderPayPart(id, "bonus", 5.5, null, phone = "70${tag}0") is ApiResult.Error)
            assertTrue(repo.orderPayPart(id, "bonus", 5.0, null, phone = "70${tag}0") is ApiResult.Success)
            assertEquals(0.0, stub.records("guest").single { it["phone"] == "+99470${tag}0" }["points"])
        } finally {
            stub.store.all("loyalty-card").remove(card)
        }
    }

    @Test fun `a guest's card scanned by its serial and a guest found by three letters of the name are attached to orders`() = runBlocking {
        stub.store.add("guest", mapOf("name" to "Fidan$tag", "phone" to "+99477${tag}0", "serial" to "S$tag"))
        // Two separate orders of 12, made left to right, so a is created first.
        val (a, b) = order12() to order12()
        // An unknown serial gives an Error.
        assertTrue(repo.guestLookupBySerial("1", "X$tag") is ApiResult.Error)
        val scanned = (repo.guestLookupBySerial("1", "S$tag") as ApiResult.Success).data
        // Attaches by serial alone, with the phone passed empty.
        repo.orderPhoneUpdate(a, "", scanned.serial)
        // Searches by three letters of the name. The result is narrowed to the tag-suffixed name,
        // since other guests may match too.
        val found = (repo.guestSearch("fid") as ApiResult.Success).data.guests.single { it.name == "Fidan$tag" }
        repo.orderPhoneUpdate(b, found.phone, found.serial)
        // Both orders carry the guest's serial, and the order attached through the search also
        // stores the guest's phone.
        assertEquals(listOf("S$tag", "S$tag", "+99477${tag}0"), listOf(stored(a)["serial"], stored(b)["serial"], stored(b)["phone"]))
    }

    /**
     * The comparison goes through toString, so the repository's string id matches whatever type
     * the store keeps.
     */
    private fun stored(id: String) = stub.records("order").single { it["id"].toString() == id }
}

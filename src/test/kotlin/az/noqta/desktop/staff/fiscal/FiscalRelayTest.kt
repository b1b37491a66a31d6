/*
 * Brings up a FiscalRegisterStub in a network namespace and points branch 1's fiscal config at it.
 * It checks that FiscalCoordinator turns an order into a receipt on the register. It also checks
 * that an order fiscalized while the back end is down is queued, then sent by the loop later.
 * FiscalReceiptStateTest reuses the companion's up, down and configure, so both classes share the
 * register, the manager's Api token and the config.
 */
package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.NetworkMonitor
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.stubs.BackendStub
import az.noqta.stubs.FiscalRegisterStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The register stand-in sits at 10.213.0.1, this side of the veth pair stubs/netns-up.sh makes. */
class FiscalRelayTest {
    companion object {
        private val backend = BackendStub.shared()
        private lateinit var register: FiscalRegisterStub

        @JvmStatic @BeforeAll fun up(): Unit = runBlocking {
            val rc = ProcessBuilder("bash", "stubs/netns-up.sh").inheritIO().start().waitFor()
            // A non-zero exit aborts the whole class, since the register can't be reached without
            // the namespace.
            check(rc == 0) { "stubs/netns-up.sh failed ($rc): the test register needs its network namespace" }
            register = FiscalRegisterStub("10.213.0.1")
            // Signs in as the manager and stores the token on Api. The cast throws if the login is
            // not Ok.
            val id = (Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123")) as ApiResult.Ok)
            Api.token = id.result.asJsonObject["token"].asString
            configure()
        }

        /** Saves branch 1's register in fiscal [mode] ("all" when null) and has the coordinator read it. */
        internal fun configure(mode: String? = null): Unit = runBlocking {
            // Saves an enabled, test-mode smartone config that uses the port the register actually
            // opened.
            StaffNet.repository.fiscalConfigSave(1, "smartone", "10.213.0.1", "${register.port}", "", "", "", "M-1", "",
                "Kassir", "", "18", test = true, enabled = true, fiscalMode = mode)
            // The coordinator has seen the branch's status, as the app has before it goes offline
            // (a status another run left on disk is not this one's).
            FiscalCoordinator.isEnabled(1, force = true)
            // Makes the runBlocking result match the declared Unit return type.
            Unit
        }

        @JvmStatic @AfterAll fun down() = register.close()
    }

    /**
     * A branch-1 order that has only a total and no payment status.
     */
    private fun order(total: Double) = backend.store.add("order", mapOf("branch_id" to "1", "total" to total))["id"].toString()

    /**
     * Polls ok every 100 ms until ms runs out, then fails naming what. With poke set, it also
     * calls FiscalCoordinator.pokeAuto on every round.
     */
    private fun await(what: String, ms: Long = 20_000, poke: Boolean = false, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; if (poke) FiscalCoordinator.pokeAuto(); Thread.sleep(100) }
    }

    @Test
    fun fiscalizingAnOrderRunsTheHopsToTheRegistersReceipt() {
        val id = order(12.5)
        // Requests already on the register are counted, so that only this test's hops are checked.
        val before = register.requests.size
        FiscalCoordinator.fiscalizeOrder(id, 1)
        // The wait ends once the state is set and no longer Running.
        await("fiscal receipt") { FiscalCoordinator.states.value[id] !is FiscalUiState.Running && FiscalCoordinator.states.value[id] != null }
        val ok = FiscalCoordinator.states.value[id] as FiscalUiState.Ok
        // The register's receipt number becomes the outcome's doc_number.
        assertEquals(register.receiptNo.toString(), ok.outcome.doc_number)
        val hops = register.requests.drop(before)
        assertEquals("POST /receipt", hops.last().substringBefore(" {"))
        // The final hop posts the receipt with its amount in qəpik, so 12.5 becomes 1250.
        assertEquals(true, hops.last().contains("\"amount_qep\":1250"))
    }

    @Test
    fun orderQueuedOfflineIsSentByTheLoopOnceTheBackEndAnswers() {
        val id = order(3.0)
        // The monitor has to be running to notice that the back end stopped answering. down is
        // reset in finally, even if a wait fails.
        NetworkMonitor.start()
        backend.down = true
        try {
            await("offline") { !NetworkMonitor.isOnline.value }
            FiscalCoordinator.fiscalizeOrder(id, 1)
            // Fiscalizing offline ends in a Failed state holding the translated fiscal_queued text
            // and false, and the queue holds this one job.
            await("queued") { FiscalCoordinator.states.value[id] == FiscalUiState.Failed(tr("fiscal_queued"), false) }
            assertEquals(1, FiscalCoordinator.queuedCount)
        } finally { backend.down = false }
        FiscalCoordinator.start()
        // Once the back end answers again, the loop is started and poked until the queued order
        // reaches Ok within 45 seconds. The queue should then be empty.
        await("sent from the queue", 45_000, poke = true) { FiscalCoordinator.states.value[id] is FiscalUiState.Ok }
        assertEquals(0, FiscalCoordinator.queuedCount)
    }
}

/*
 * Checks core Api against BackendStub in two ways. The first is how post encodes form values, read
 * back from what the stub stored. The second is how getWhole answers when the back end is
 * unreachable. Both tests first store a waiter's identity, so the calls carry a session.
 */
package az.noqta.desktop.core

import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** core Api against the back-end stand-in on loopback. */
class ApiTest {
    private val stub = BackendStub.shared()

    private fun signIn() = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json))
    }

    @Test fun `a form sends booleans as 1 and 0, lists as key brackets, and drops nulls`() = runBlocking {
        signIn()
        // true and false arrive as "1" and "0", the list is read back as a list, and the null
        // entry never reaches the stub.
        assertTrue(Api.post("panel/probe-create", mapOf("on" to true, "off" to false, "tags" to listOf("a", "b"), "gone" to null)).ok)
        val r = stub.records("probe").last()
        assertEquals("1", r["on"])
        assertEquals("0", r["off"])
        assertEquals(listOf("a", "b"), r["tags"])
        assertFalse("gone" in r)
    }

    @Test fun `a read that cannot reach the back end is served from the cache, marked stale`() = runBlocking {
        signIn()
        Api.post("panel/note-create", mapOf("text" to "kept"))
        // The live read also fills the cache that the offline read below uses.
        val live = Api.getWhole("panel/note-list")
        assertTrue(live.ok && !live.root.has("_stale"))
        // Makes the stub refuse calls; finally turns it back on, so a failed assertion cannot
        // leave the shared stub down.
        stub.down = true
        try {
            val cached = Api.getWhole("panel/note-list")
            assertTrue(cached.ok)
            assertTrue(cached.root.get("_stale").asBoolean)
            // The cached body is the one last read live, including the note created above.
            assertEquals("kept", cached.result.objs().last().s("text"))
            // A path never read before has no cached copy, so the call fails and is flagged
            // offline.
            val uncached = Api.getWhole("panel/other-list")
            assertFalse(uncached.ok)
            assertTrue(uncached.offline)
        } finally {
            stub.down = false
        }
    }
}

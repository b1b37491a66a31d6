/*
 * Checks LanRelay's address filter. A loopback target is refused with status 0 and an error before
 * any connection is made. Public and link-local targets are refused, while a private-range one
 * passes.
 */
package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.staff.data.remote.FiscalRelay
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LanRelayTest {
    @Test
    fun loopbackIsRefusedBeforeAnyConnection() = runBlocking {
        // A loopback listener with a 300 ms accept timeout shows whether LanRelay tried to
        // connect. If accept yields null through runCatching, nothing arrived.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s ->
            s.soTimeout = 300
            // allow_public is true, so the refusal here comes from the target being loopback.
            val r = LanRelay.execute(FiscalRelay("GET", "http://127.0.0.1:${s.localPort}/shift", allow_public = true))
            assertEquals(0, r.status)
            assertNotNull(r.error)
            assertNull(runCatching { s.accept() }.getOrNull())
        }
    }

    @Test
    fun publicAndLinkLocalTargetsAreRefused() {
        assertNotNull(LanRelay.blockedReason("http://8.8.8.8/receipt", allowPublic = false))
        // Link-local is refused whether or not public targets are allowed.
        assertNotNull(LanRelay.blockedReason("http://169.254.10.1/receipt", allowPublic = true))
        assertNotNull(LanRelay.blockedReason("http://169.254.10.1/receipt", allowPublic = false))
        assertNull(LanRelay.blockedReason("http://10.213.0.2:8008/receipt", allowPublic = false))
    }
}

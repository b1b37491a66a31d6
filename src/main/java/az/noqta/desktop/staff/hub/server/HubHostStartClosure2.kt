package az.noqta.desktop.staff.hub.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches the LAN address and (re)announces `_noqtahub._tcp` over mDNS so
 * tablets can find the PC without typing an address. Re-announces when the
 * address changes (checked every 30 s) and tears down + withdraws when
 * there's no network.
 */
internal class HubHostStartClosure2(private val branchId: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var announcedOn: String? = null
        while (scope.isActive) {
            val ip = HubHost.lanAddresses().firstOrNull()
            if (ip != announcedOn) {
                // The previous announcement is always closed first, so a changed address never
                // leaves a stale service advertised alongside the new one.
                HubHost.mdns?.close()
                // No address means no announcement, and the null value stops the next loop from
                // closing again.
                HubHost.mdns = if (ip != null) HubMdns.announce(ip, branchId) else null
                announcedOn = ip
            }
            // The 30 s poll is the only way a change is noticed; a new address can go unannounced
            // for up to that long.
            delay(30_000)
        }
    }
}

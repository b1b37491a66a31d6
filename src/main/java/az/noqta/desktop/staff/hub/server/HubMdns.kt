package az.noqta.desktop.staff.hub.server

import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * Announces the embedded hub on the LAN as the mDNS/DNS-SD service
 * `_noqtahub._tcp`, so tablets find the PC on the local network
 * automatically (no address to type).
 *
 * Without mDNS the hub is still reachable by IP — just not auto-discoverable.
 */
class HubMdns private constructor(private val jmdns: JmDNS) {

    /**
     * Withdraw the announcement and release the multicast socket — fire-and-
     * forget, never blocking the caller. It unregisters on a throwaway daemon
     * thread so the caller doesn't wait for JmDNS's teardown.
     */
    fun close() {
        // Failures during teardown are swallowed on the daemon thread, so close never throws and
        // never delays shutdown.
        Thread {
            runCatching { jmdns.unregisterAllServices(); jmdns.close() }
        }.apply { isDaemon = true }.start()
    }

    companion object {
        /** The DNS-SD service type tablets browse for. */
        const val SERVICE_TYPE = "_noqtahub._tcp.local."

        /**
         * Start announcing `_noqtahub._tcp` for [branchId], bound to [ip].
         * Returns null (and logs) if multicast isn't available — the hub still
         * runs, just reachable by IP only.
         * The setting `nq.hub.mdns` (system property) overrides where: `off` announces nothing,
         * an address binds the announcement there instead of [ip] (e.g. 127.0.0.1).
         */
        fun announce(ip: String, branchId: Int): HubMdns? = try {
            val bind = System.getProperty("nq.hub.mdns")?.trim()?.takeIf { it.isNotEmpty() }
            if (bind == "off") null else {
            // Binding to the given address makes the announcement follow that interface, so the
            // caller must re-announce when the address changes.
            val jm = JmDNS.create(InetAddress.getByName(bind ?: ip), "noqta-hub-$branchId")
            val info = ServiceInfo.create(
                SERVICE_TYPE, "NoqtaHub-$branchId", HubServer.PORT, 0, 0,
                mapOf("branch" to branchId.toString()),
            )
            // The TXT record carries the branch id so tablets can tell hubs of different branches
            // apart on one network.
            jm.registerService(info)
            HubMdns(jm)
            }
        } catch (e: Exception) {
            // Any failure, including an unresolvable address, yields null instead of stopping the
            // hub.
            hubLog("mDNS unavailable: $e")
            null
        }
    }
}

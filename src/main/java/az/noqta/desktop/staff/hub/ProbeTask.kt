/*
 * Probes one packed IPv4 address on the hub port while holding a permit from the caller's
 * semaphore, and returns the URL only when the ping reports this branch.
 */
package az.noqta.desktop.staff.hub

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun probeTask(
    gate: Semaphore,
    ip: Int,
    id: Int,
): HttpUrl? {
    return gate.withPermit {
        val host = "${(ip ushr 24) and 0xff}.${(ip ushr 16) and 0xff}.${(ip ushr 8) and 0xff}.${ip and 0xff}"
        val url = "http://$host:${HubRoutes.PORT}/".toHttpUrlOrNull() ?: return@withPermit null
        if (HubLocator.pingWith(HubLocator.scanClient, url, id)) url else null
    }
}

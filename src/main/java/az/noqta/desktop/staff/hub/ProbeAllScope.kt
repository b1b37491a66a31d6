/*
 * Starts one IO-dispatched probe per address and waits for all of them, so the result is the first
 * non-null in address order, not the fastest answer; every probeTask receives the same 48-permit
 * semaphore.
 */
package az.noqta.desktop.staff.hub

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl

/**
 * Probes [addresses] in parallel for the desktop paired under [id] and
 * returns the URL of the first host that answers, or null. At most 48
 * probes run at once.
 */
internal suspend fun probeAllScope(addresses: List<Int>, id: Int): HttpUrl? = coroutineScope {
    val gate = Semaphore(48)
    addresses.map { ip -> async(Dispatchers.IO) { probeTask(gate, ip, id) } }
        .awaitAll()
        .firstNotNullOfOrNull { it }
}

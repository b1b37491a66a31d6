package az.noqta.desktop.core

import okhttp3.Interceptor
import okhttp3.Response

/**
 * QA-only request throttle: spaces requests at least `qa.throttleMs`
 * milliseconds apart.
 *
 * Inert unless the `qa.throttleMs` system property is set to a positive value.
 */
object QaThrottle : Interceptor {

    /**
     * Read once at class load, so changing the property later has no effect; unparsable or
     * non-positive values disable throttling.
     */
    private val gapMs: Long = System.getProperty("qa.throttleMs")?.toLongOrNull() ?: 0L
    private var nextAt = 0L

    override fun intercept(chain: Interceptor.Chain): Response {
        if (gapMs > 0) {
            // Reserve the next free slot and wait until it comes up.
            val wait = synchronized(this) {
                val now = System.currentTimeMillis()
                // Each caller claims a distinct slot inside the lock, so concurrent requests queue
                // gapMs apart instead of all waking together, e.g. with gapMs 500, three
                // simultaneous calls wait 0, 500 and 1000 ms.
                val slot = maxOf(now, nextAt)
                nextAt = slot + gapMs
                slot - now
            }
            // Sleeping happens outside the lock so other threads can reserve their slots
            // meanwhile.
            if (wait > 0) Thread.sleep(wait)
        }
        return chain.proceed(chain.request())
    }
}

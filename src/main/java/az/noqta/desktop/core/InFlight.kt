package az.noqta.desktop.core

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor
import okhttp3.Response

/** Counts in-flight non-GET API requests so the UI can show a working state;
 *  GET requests pass through uncounted. */
object InFlight : Interceptor {
    private val inFlightCount = AtomicInteger()

    val busy get() = inFlightCount.get() > 0

    /** Counts every request, GET included. */
    val all: Interceptor = Interceptor { count(it) }

    /**
     * GETs are passed straight on and never affect busy.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        if (chain.request().method == "GET") chain.proceed(chain.request()) else count(chain)

    private fun count(chain: Interceptor.Chain): Response {
        // Decremented in finally, so a failed or thrown request still lowers the count.
        inFlightCount.incrementAndGet()
        try { return chain.proceed(chain.request()) }
        finally { inFlightCount.decrementAndGet() }
    }
}

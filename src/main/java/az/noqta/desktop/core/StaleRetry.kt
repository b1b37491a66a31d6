package az.noqta.desktop.core

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a GET once after an IOException, unless the call was canceled.
 * Other methods are never retried. [viaHub] returning true disables the retry.
 */
class StaleRetry(private val viaHub: () -> Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // Non-GET calls and hub-routed calls pass through with no retry.
        if (req.method != "GET" || viaHub()) return chain.proceed(req)
        return try {
            chain.proceed(req)
        } catch (e: IOException) {
            // A canceled call rethrows instead of issuing a second request.
            if (chain.call().isCanceled()) throw e
            // Only one retry; an IOException here propagates to the caller.
            chain.proceed(req)
        }
    }
}

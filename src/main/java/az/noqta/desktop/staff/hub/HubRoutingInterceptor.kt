/*
 * Routes OkHttp calls either to the hub or to their own URL, using the HubLocator for the current
 * hub, the internet state and failure reports. Each call reads the hub once and checks its path
 * against HubRoutes.ALL. It then fails, passes through unchanged, or goes to the hub, with one
 * fallback to the original request.
 */
package az.noqta.desktop.staff.hub

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Device-side hub routing. While a hub is known, every call whose path is in
 * [HubRoutes.ALL] is rewritten to the hub's host and port over plain HTTP;
 * other calls pass through unchanged, but fail fast while the internet is
 * down. If the hub can't be reached at the connection level, it is marked
 * down and the call is retried on its original URL.
 *
 * No-op when no hub is known.
 */
internal class HubRoutingInterceptor(private val locator: HubLocator) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Read once, so the checks and the rewrite below all use the same hub for this call.
        val hub = locator.current()

        // Working through the hub with the internet down: a call the hub
        // doesn't serve fails right away.
        if (hub != null && original.url.encodedPath.trimStart('/') !in HubRoutes.ALL &&
            !locator.internetUp()
        ) {
            throw IOException("no internet (working through the hub)")
        }

        if (hub == null || original.url.encodedPath.trimStart('/') !in HubRoutes.ALL) {
            return chain.proceed(original)
        }

        val rewritten = original.newBuilder()
            .url(
                original.url.newBuilder()
                    .scheme("http")
                    .host(hub.host)
                    .port(hub.port)
                    .build(),
            )
            // Fresh connection per hub call.
            .header("Connection", "close")
            .build()

        try {
            return chain.proceed(rewritten)
        } catch (e: ConnectException) {
            // The hub is unreachable at the connection level.
        } catch (e: NoRouteToHostException) {
            // Same handling for "no route to host".
        }
        // Reached only from the two catches; other IOExceptions, such as timeouts, propagate
        // without marking the hub down, and a failure of this single retry is not caught.
        locator.markDown()
        // Retry on the original URL.
        return chain.proceed(original)
    }
}

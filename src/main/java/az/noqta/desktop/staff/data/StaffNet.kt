package az.noqta.desktop.staff.data

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.Backend
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.InFlight
import az.noqta.desktop.core.OfflineCache
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.QaThrottle
import az.noqta.desktop.core.StaleRetry
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.hub.HubRoutingInterceptor
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The staff-desktop HTTP stack: a single OkHttpClient with two
 * interceptors that keep the server's quiet signals legible instead
 * of discarding them:
 *
 *   - [Offline]  caches panel reads; serves the cache when the request
 *                fails outright, so a flaky venue link never leaves the
 *                screen empty.
 *   - [PlanWatch] recognizes a `"plan_required"` answer to any request
 *                 and raises [PlanStore].
 */
object StaffNet {
    /** Common headers + bearer token. */
    private class Common : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
            chain.request().newBuilder()
                .header("Cookie", "ui_lang=${I18n.lang}")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .header(
                    "User-Agent",
                    "PosDesktop/1.0.15 (${System.getProperty("os.name")})",
                )
                .apply { Api.token?.takeIf { it.isNotBlank() }
                    ?.let { header("Authorization", "Bearer $it") } }
                .build(),
        )
    }

    /** "plan_required" answers raise [PlanStore]; never consumes the body. */
    private class PlanWatch : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val resp = chain.proceed(chain.request())
            val type = resp.body?.contentType()
            // Only JSON or text bodies are peeked; a response with no content type is still
            // checked, anything else passes through untouched.
            if (type != null && type.subtype != "json" && type.type != "text") return resp
            // Peek a bounded prefix — the shape check is a substring test.
            val peek = runCatching { resp.peekBody(256 * 1024).string() }.getOrNull() ?: return resp
            // The cheap substring test gates the full parse, so ordinary responses are never
            // parsed twice.
            if ("\"plan_required\"" in peek) {
                // A prefix cut at 256 KiB or a non-object body fails to parse and is skipped
                // silently; the response is returned unchanged.
                runCatching { JsonParser.parseString(peek).asJsonObject }
                    .getOrNull()?.let { PlanStore.check(it) }
            }
            return resp
        }
    }

    /**
     * Per-call read-timeout override (in seconds) for endpoints whose handler
     * runs longer than the connection-wide 25 s default. The header is
     * stripped before the request goes out.
     */
    private const val READ_TIMEOUT_HEADER = "X-Read-Timeout"

    private class Timeout : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // A missing or non-numeric header leaves the client-wide 25 s read timeout in place;
            // e.g. "120" gives this call two minutes.
            val secs = chain.request().header(READ_TIMEOUT_HEADER)?.toIntOrNull()
                ?: return chain.proceed(chain.request())
            // The header is only a signal between the caller and this interceptor, so it is
            // removed before the request reaches the network.
            val clean = chain.request().newBuilder().removeHeader(READ_TIMEOUT_HEADER).build()
            return chain.withReadTimeout(secs, TimeUnit.SECONDS).proceed(clean)
        }
    }

    /** Stale-on-error cache for panel/mapi READS only. */
    private class Offline : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            val path = req.url.encodedPath
            val cacheable = req.method == "GET" && (
                path.startsWith("/panel/") || path.startsWith("/mapi/")
                )
            if (!cacheable) return chain.proceed(req)

            // The full URL including the query string is the cache key, so reads differing only in
            // parameters get separate offline copies.
            val key = req.url.toString()
            return try {
                val resp = chain.proceed(req)
                // Non-2xx answers neither refresh the cache nor fall back to it, so the caller
                // still sees the real error status.
                if (!resp.isSuccessful) return resp  // keep status/codes intact
                val body = resp.body ?: return resp
                val type = body.contentType()
                // string() consumes the body, so it is rebuilt from the same text further down
                // before the response is returned.
                val text = body.string()
                // Only a SUCCESSFUL JSON read refreshes the offline copy.
                val ok = runCatching {
                    // A body that is not a JSON object, or has no "status" equal to "success", is
                    // still returned but never cached.
                    JsonParser.parseString(text).asJsonObject
                        .get("status")?.asString == "success"
                }.getOrDefault(false)
                if (ok) OfflineCache.save(key, text)
                // Any 2xx response counts as reachable, even one that was not cached.
                StaffNetState.markReachable()
                resp.newBuilder().body(text.toResponseBody(type)).build()
            } catch (e: IOException) {
                StaffNetState.markFailure()
                // Only IOException falls back; with no saved copy the original failure propagates
                // to the caller.
                val cached = OfflineCache.load(key) ?: throw e
                // The synthetic 200 lets callers treat the cached copy like a live answer; the
                // message is the only sign it is stale.
                Response.Builder()
                    .request(req)
                    .protocol(Protocol.HTTP_1_1)
                    .code(200)
                    .message("offline copy")
                    .body(cached.toResponseBody("application/json".toMediaType()))
                    .build()
            }
        }
    }

    /** Wide dispatcher limits; the defaults (5/host) cap parallel requests. */
    val client: OkHttpClient by lazy {
        // OkHttp's defaults are 64 total and 5 per host; this raises the per-host limit to 32.
        val dispatcher = Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 32
        }
        // Application interceptors run in the order added: headers are set before PlanWatch sees
        // the request, and Offline wraps retry and hub routing, so it only falls back after those
        // give up.
        OkHttpClient.Builder()
        .dispatcher(dispatcher)
        // Long-running reads widen their read timeout per-request through
        // the [Timeout] interceptor below, so the default stays tight.
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .addInterceptor(QaThrottle)
        .addInterceptor(InFlight)
        .addInterceptor(Common())
        .addInterceptor(PlanWatch())
        .addInterceptor(Timeout())
        .addInterceptor(Offline())
        .addInterceptor(StaleRetry { HubLocator.current() != null })
        .addInterceptor(HubRoutingInterceptor(HubLocator))
        // Half-open sockets get noticed instead of hanging the next read.
        .pingInterval(15, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
        .build()
    }

    /** The Retrofit ApiService over the shared [client]. */
    val api: ApiService by lazy {
        // Retrofit requires a base URL even when requests are rerouted by the hub interceptor.
        Retrofit.Builder()
            .baseUrl(Backend.url("https://app.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    val repository: Repository by lazy { Repository(api) }
}

/*
 * Builds every HTTP call to the back end from a path under BASE plus a query map or a form,
 * multipart or empty body. Each call gets the shared headers and a per-call timeout, then runs
 * through the one shared client on the IO dispatcher. Every public request except bytes goes
 * through execWhole, which parses the reply into a JSON envelope; the ApiResult variants then
 * convert that envelope with toResult. When a cache key is given, successful bodies are saved to
 * OfflineCache, and a call that throws is answered from the saved copy marked _stale. The bearer
 * is the volatile token unless a caller passes another one or none.
 */
package az.noqta.desktop.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Networking layer: form-encoded POSTs, optional Bearer auth, and the `ui_lang`
 * and JSON headers on every request. All calls run on IO.
 */
object Api {
    /** The back end's base URL; the `nq.backend` setting (see [Backend]) points it elsewhere. */
    val BASE = Backend.url("https://noqta.az/")

    @Volatile var token: String? = null   // bearer token; null = no Authorization header

    /**
     * The var token already compiles to a JVM setter named setToken with the same signature, so
     * this function needs another JVM name to avoid a clash.
     */
    @JvmName("changeToken") fun setToken(t: String?) { token = t }

    /**
     * Interceptors run in the order they are added, so CallTimeout comes last and the others still
     * see its header. Dispatcher limits are 64 concurrent calls in all and 32 per host; the pool
     * keeps up to 5 idle connections for 60 s.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(QaThrottle)
        .addInterceptor(InFlight)
        .addInterceptor(StaleRetry { false })
        .addInterceptor(CallTimeout)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 32 })
        .pingInterval(15, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
        .build()

    /** Shared headers; the bearer is only sent when it is non-blank. */
    private fun Request.Builder.common(bearer: String? = token): Request.Builder {
        // The default bearer argument reads token at each call, so a token set later applies to
        // later requests; header() replaces any earlier value of the same name.
        header("Cookie", "ui_lang=${I18n.lang}")
        header("Accept", "application/json")
        header("X-Requested-With", "XMLHttpRequest")
        header(
            "User-Agent",
            "NoqtaDesktop/1.0.15 (${System.getProperty("os.name")})",
        )
        // A null or blank bearer leaves Authorization off; postAuth passes null on purpose, and
        // postAs and getAs pass their own token.
        bearer?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        return this
    }

    /** Form-encoded POST authenticated with the given token instead of [token]. */
    suspend fun postAs(
        asToken: String,
        path: String,
        form: Map<String, Any?> = emptyMap(),
        timeoutSec: Int = 30,
    ): ApiResult =
        execWhole(
            Request.Builder().url(url(path)).post(formBody(form)).common(asToken).build(),
            timeoutSec,
            null,
        ).toResult()

    /** GET authenticated with the given token instead of [token]. */
    suspend fun getAs(
        asToken: String,
        path: String,
        query: Map<String, Any?> = emptyMap(),
        timeoutSec: Int = 30,
    ): ApiEnvelope =
        execWhole(
            Request.Builder().url(url(path, query)).get().common(asToken).build(),
            timeoutSec,
            null,
        )

    fun url(path: String, query: Map<String, Any?> = emptyMap()): String {
        // Leading slashes are trimmed so "/api/x" and "api/x" both resolve to BASE followed by
        // "api/x"; toHttpUrl throws if the result is not a valid http(s) URL.
        val b = "$BASE${path.trimStart('/')}".toHttpUrl().newBuilder()
        // Null values are dropped rather than sent as "null"; every other value is sent through
        // toString().
        query.forEach { (k, v) -> if (v != null) b.addQueryParameter(k, v.toString()) }
        return b.build().toString()
    }

    /** GET with optional query params; the full URL doubles as the cache key. */
    suspend fun get(path: String, query: Map<String, Any?> = emptyMap(), timeoutSec: Int = 30): ApiResult {
        // The bare URL is this call's cache key, distinct from the "whole|" prefix getWhole uses,
        // so the two kinds of entry never collide.
        val u = url(path, query)
        return exec(
            Request.Builder().url(u).common().get().build(),
            timeoutSec,
            u,
        )
    }

    /** Form-encoded POST; booleans are sent as 1/0 and collections as `key[]`. */
    suspend fun post(path: String, form: Map<String, Any?> = emptyMap(), timeoutSec: Int = 30): ApiResult {
        val fb = FormBody.Builder()
        // Example: mapOf("tags" to listOf(1, 2), "on" to true) encodes as tags[]=1&tags[]=2&on=1;
        // an empty collection adds nothing.
        form.forEach { (k, v) ->
            when (v) {
                null -> {}
                is Boolean -> fb.add(k, if (v) "1" else "0")
                is Collection<*> -> v.forEach { fb.add("$k[]", it.toString()) }
                else -> fb.add(k, v.toString())
            }
        }
        return exec(Request.Builder().url(url(path)).common().post(fb.build()).build(), timeoutSec, null)
    }

    /**
     * Uses the same encoding as post; the whole-envelope and token-specific posts take their body
     * from here.
     */
    private fun formBody(form: Map<String, Any?>): RequestBody {
        val fb = FormBody.Builder()
        form.forEach { (k, v) ->
            when (v) {
                null -> {}
                is Boolean -> fb.add(k, if (v) "1" else "0")
                is Collection<*> -> v.forEach { fb.add("$k[]", it.toString()) }
                else -> fb.add(k, v.toString())
            }
        }
        return fb.build()
    }

    private fun multipartBody(
        form: Map<String, Any?>,
        fields: List<Pair<String, String>>,
        files: List<UploadFile>,
    ): RequestBody {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        form.forEach { (k, v) ->
            when (v) {
                null -> {}
                is Boolean -> mb.addFormDataPart(k, if (v) "1" else "0")
                is Collection<*> -> v.forEach { mb.addFormDataPart("$k[]", it.toString()) }
                else -> mb.addFormDataPart(k, v.toString())
            }
        }
        // Parts are added as form entries, then raw fields, then files; fields is a list so one
        // key can repeat in a chosen order.
        fields.forEach { (k, v) -> mb.addFormDataPart(k, v) }
        // Each file becomes a part under its field name, carrying the filename and a body of its
        // bytes typed by its mime string.
        files.forEach { f ->
            mb.addFormDataPart(f.field, f.filename, f.bytes.toRequestBody(f.mime.toMediaType()))
        }
        return mb.build()
    }

    /** Multipart upload. */
    suspend fun postMultipart(
        path: String,
        form: Map<String, Any?> = emptyMap(),
        files: List<UploadFile> = emptyList(),
        fields: List<Pair<String, String>> = emptyList(),
        timeoutSec: Int = 60,
    ): ApiResult =
        postMultipartWhole(path, form, files, fields, timeoutSec).toResult()

    /**
     * Whole-envelope variants — keep the full server response for callers
     * that must branch on the server's status or need a response field.
     */
    suspend fun postMultipartWhole(
        path: String,
        form: Map<String, Any?> = emptyMap(),
        files: List<UploadFile> = emptyList(),
        fields: List<Pair<String, String>> = emptyList(),
        timeoutSec: Int = 60,
    ): ApiEnvelope =
        execWhole(
            Request.Builder().url(url(path)).post(multipartBody(form, fields, files)).common().build(),
            timeoutSec,
            null,
        )

    /**
     * [retries] repeats a read that failed for want of a connection, a second apart; [cache] is
     * [offlineCache] under its other name. Reads show no error of their own, whatever [silent].
     */
    suspend fun getWhole(
        path: String,
        query: Map<String, Any?> = emptyMap(),
        timeoutSec: Int = 30,
        offlineCache: Boolean = true,
        retries: Int = 0,
        @Suppress("UNUSED_PARAMETER") silent: Boolean = true,
        cache: Boolean = offlineCache,
    ): ApiEnvelope {
        val u = url(path, query)
        var env: ApiEnvelope
        // Example: retries = 2 gives up to three attempts. The first two offline results are each
        // followed by a one-second wait, and the third is returned whatever it holds.
        var left = retries
        do {
            env = execWhole(
                Request.Builder().url(u).common().get().build(),
                timeoutSec,
                if (cache) "whole|$u" else null,
            )
            // Only an offline envelope is retried; any other result returns at once.
            if (!env.offline || left-- <= 0) return env
            delay(1000)
        } while (true)
    }

    /** Form-encoded POST that carries no bearer, for the sign-in calls. */
    suspend fun postAuth(path: String, form: Map<String, Any?> = emptyMap(), timeoutSec: Int = 30): ApiEnvelope =
        execWhole(
            Request.Builder().url(url(path)).post(formBody(form)).common(null).build(),
            timeoutSec,
            null,
        )

    suspend fun postWhole(path: String, form: Map<String, Any?> = emptyMap(), timeoutSec: Int = 30): ApiEnvelope =
        execWhole(
            Request.Builder().url(url(path)).common().post(formBody(form)).build(),
            timeoutSec,
            null,
        )

    private suspend fun execWhole(req: Request, timeoutSec: Int, cacheKey: String?): ApiEnvelope =
        withContext(Dispatchers.IO) {
            try {
                // The timeout travels as a header that CallTimeout reads and strips before the
                // request leaves.
                val r = client.newCall(req.newBuilder().withTimeoutSec(timeoutSec).build()).execute()
                r.use {
                    // The body is read once and reused both for parsing and for the cache, since
                    // an OkHttp body can only be consumed once.
                    val body = it.body?.string().orEmpty()
                    val json = runCatching { JSONObject(body) }.getOrNull()
                        ?: return@withContext ApiEnvelope(null, false, I18n.t("err.network"), null)
                    // Only 2xx replies are cached. A non-2xx reply with a JSON body still comes
                    // back with ok = true, and its message becomes the error.
                    if (cacheKey != null && r.isSuccessful) OfflineCache.save(cacheKey, body)
                    ApiEnvelope(json, true, json.optString("message").ifBlank { null }, I18n.t("err.network"))
                }
            } catch (e: Exception) {
                // Any thrown exception, including a timeout, lands here. With a cache key, a saved
                // body is returned with "_stale": true added so callers can tell it is old.
                val key = cacheKey
                if (key != null) {
                    OfflineCache.load(key)?.let { cached ->
                        return@withContext ApiEnvelope(
                            json = JSONObject(cached).put("_stale", true),
                            ok = true,
                            error = null,
                            networkMessage = I18n.t("err.network"),
                        )
                    }
                }
                // No key, or nothing saved under it, leaves a failed envelope with no server
                // error, only the network text.
                ApiEnvelope(null, false, null, I18n.t("err.network"))
            }
        }

    /** Marks a request with its own read timeout, which [CallTimeout] applies. */
    private fun Request.Builder.withTimeoutSec(sec: Int): Request.Builder =
        header(CallTimeout.HEADER, sec.toString())

    /** Applies a per-call read timeout (and a write timeout of at least 30 s) set by [withTimeoutSec]. */
    private object CallTimeout : okhttp3.Interceptor {
        const val HEADER = "X-Call-Timeout"
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            // Requests without the header keep the client's default timeouts.
            val sec = chain.request().header(HEADER)?.toIntOrNull() ?: return chain.proceed(chain.request())
            // The marker header is removed so it is never sent to the server.
            val clean = chain.request().newBuilder().removeHeader(HEADER).build()
            // Example: sec = 10 gives a 10 s read and a 30 s write; sec = 60 gives 60 s for both.
            return chain.withReadTimeout(sec, TimeUnit.SECONDS)
                .withWriteTimeout(maxOf(30, sec), TimeUnit.SECONDS).proceed(clean)
        }
    }

    /** Raw byte fetch; null on any failure or non-success status. */
    suspend fun bytes(path: String, query: Map<String, Any?> = emptyMap()): ByteArray? =
        withContext(Dispatchers.IO) {
            // Uses the client directly, so no timeout header is added and nothing is cached; any
            // exception becomes null.
            runCatching {
                client.newCall(Request.Builder().url(url(path, query)).common().get().build())
                    .execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
            }.getOrNull()
        }

    private suspend fun exec(req: Request, timeoutSec: Int, cacheKey: String?): ApiResult =
        withContext(Dispatchers.IO) {
            // Only adds the toResult conversion to the execWhole envelope.
            execWhole(req, timeoutSec, cacheKey).toResult()
        }
}

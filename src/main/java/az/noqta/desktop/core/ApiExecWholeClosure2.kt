/*
 * Runs the same request flow as ApiExecClosure2 but returns the whole ApiEnvelope, so callers also
 * see the fields beside result. envelopeOf, which ApiEnvelope's org.json constructor also uses,
 * turns a parsed object into success or failure, and parseRoot accepts only JSON objects. Success
 * replies are cached raw, and an IOException falls back to the cached body before yielding an
 * offline failure envelope.
 */
package az.noqta.desktop.core

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/** Tam zərfi qaytarır (result + əlavə sahələr); şəbəkə yoxdursa keşdən,
 *  o da yoxdursa offline failure envelope. */
internal class ApiExecWholeClosure2(
    private val timeoutSec: Int,
    private val req: Request,
    private val cacheKey: String?,
) : suspend (CoroutineScope) -> ApiEnvelope {
    override suspend fun invoke(scope: CoroutineScope): ApiEnvelope {
        // A non-default timeout also sets the write timeout to at least 30 s: timeoutSec 10 gives
        // a 10 s read and a 30 s write, while 120 gives 120 s for both.
        val c = if (timeoutSec == 30) Api.client
                else Api.client.newBuilder()
                    .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                    .writeTimeout(maxOf(30, timeoutSec).toLong(), TimeUnit.SECONDS).build()
        return try {
            c.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val root = parseRoot(scope, text)
                if (root == null) {
                    val auth = resp.code == 401 || resp.code == 403
                    return@use if (auth) ApiEnvelope(false, JsonObject(), I18n.tr("error_generic"), code = "auth")
                    else ApiEnvelope(false, JsonObject(), if (resp.isSuccessful) I18n.tr("error_generic") else "HTTP ${resp.code}")
                }
                val env = envelopeOf(root)
                if (env.ok && cacheKey != null) OfflineCache.save(cacheKey, text)
                env
            }
        } catch (e: IOException) {
            // The cache holds the whole reply, so the envelope rebuilt from it keeps its message
            // and extra fields.
            val cachedRoot = cacheKey?.let { k -> OfflineCache.load(k)?.let { t -> parseRoot(scope, t) } }
            cachedRoot?.let { envelopeOf(it) } ?: ApiEnvelope(false, JsonObject(), I18n.tr("error_no_connection"), offline = true)
        }
    }
}

private fun parseRoot(scope: CoroutineScope, text: String): JsonObject? {
    // Parse exceptions turn into null instead of propagating.
    val r = scope.runCatching { JsonParser.parseString(text) }.getOrNull()
    return if (r != null && r.isJsonObject) r.asJsonObject else null
}

/**
 * A failure takes the body's message, or the generic text when that is blank, and takes code
 * plan_required when PlanStore.check accepts the object; a success keeps the body's message as
 * given.
 */
internal fun envelopeOf(o: JsonObject): ApiEnvelope =
    if (s(o, "status") == "success") ApiEnvelope(true, o, s(o, "message"))
    else {
        val msg = s(o, "message")?.takeIf { it.isNotBlank() } ?: I18n.tr("error_generic")
        val code = if (PlanStore.check(o)) "plan_required" else s(o, "code")?.takeIf { it.isNotBlank() }
        ApiEnvelope(false, o, msg, code = code)
    }

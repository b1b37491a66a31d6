/*
 * Runs one HTTP request as a suspend function and reduces the JSON reply to an ApiResult that
 * carries only the result element. A reply whose status is success is written raw to OfflineCache
 * under cacheKey, while any other JSON reply becomes an Err with its message and code. When
 * execute throws IOException, the last cached success for the same key is replayed as Ok. With no
 * usable cache, the outcome is an offline Err.
 */
package az.noqta.desktop.core

import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/** Bağlantı yoxdursa son uğurlu (keşdlənmiş) cavabı oxuyur — offline rejim.
 *  Sorğunu icra edir. Başarılı tam cavabı keşə yazır; şəbəkə yoxdursa
 *  son keşə düşür, o da yoxdursa offline xəta. */
internal class ApiExecClosure2(
    private val timeoutSec: Int,
    private val req: Request,
    private val cacheKey: String?,
) : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult {
        // Only a 30-second timeout shares Api.client; any other value, for example 120, builds a
        // derived client whose read timeout is 120 s.
        val c = if (timeoutSec == 30) Api.client
                else Api.client.newBuilder()
                    .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS).build()
        return try {
            c.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val root = runCatching { JsonParser.parseString(text) }.getOrNull()
                // Bodies that are not objects, such as an HTML error page or a JSON array, end
                // here: 401 or 403 gives code auth, a 2xx status gives the generic text, and a 500
                // gives "HTTP 500".
                if (root == null || !root.isJsonObject) {
                    val auth = resp.code == 401 || resp.code == 403
                    return@use if (auth) ApiResult.Err(I18n.tr("error_generic"), code = "auth")
                    else ApiResult.Err(if (resp.isSuccessful) I18n.tr("error_generic")
                                       else "HTTP ${resp.code}")
                }
                val o = root.asJsonObject
                if (s(o, "status") == "success") {
                    val result = o.get("result") ?: JsonNull.INSTANCE
                    if (cacheKey != null) OfflineCache.save(cacheKey, text)
                    ApiResult.Ok(result, s(o, "message")?.takeIf { it.isNotBlank() })
                } else {
                    val msg = s(o, "message")?.takeIf { it.isNotBlank() } ?: I18n.tr("error_generic")
                    // A positive PlanStore.check overrides any code the body carries.
                    val code = if (PlanStore.check(o)) "plan_required" else s(o, "code")?.takeIf { it.isNotBlank() }
                    ApiResult.Err(msg, code = code)
                }
            }
        } catch (e: IOException) {
            // Cached text that no longer parses as an object counts as no cache.
            val cached = cacheKey?.let { k -> OfflineCache.load(k)?.let { t ->
                runCatching { JsonParser.parseString(t).asJsonObject }.getOrNull()
                    ?.let { it.get("result") ?: JsonNull.INSTANCE }
            }}
            if (cached != null) ApiResult.Ok(cached, null) else ApiResult.Err(I18n.tr("error_no_connection"), offline = true)
        }
    }
}

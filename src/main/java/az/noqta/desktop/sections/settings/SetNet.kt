/*
 * Sends Settings requests and turns their responses into ApiResult values. call builds a GET, or a
 * form POST when a map is given, and common adds the language cookie, the session cookie, JSON
 * headers and the bearer token. run executes the request on the IO dispatcher. It stores any
 * PHPSESSID from Set-Cookie into the shared phpSession field and maps the JSON envelope to Ok or
 * Err. upload hands its data straight to Api.postMultipart instead of going through run.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.UploadFile
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Network helper for the Settings screens.
 *
 * Sends requests with the UI language cookie, the remembered PHPSESSID and the
 * bearer token, keeps the PHPSESSID from `Set-Cookie` responses, and maps the
 * JSON envelope (`status` / `result` / `message` / `code`) to [ApiResult].
 */
object SetNet {
    /**
     * Shared across threads: run writes it when a response sets PHPSESSID, and common reads it for
     * later requests, so it stays null until a server sends one.
     */
    @Volatile var phpSession: String? = null

    private fun common(b: Request.Builder): Request.Builder {
        val cookies = buildString {
            append("ui_lang=").append(I18n.lang)
            // Without a session the header holds only the language cookie, such as "ui_lang=az".
            phpSession?.let { append("; PHPSESSID=").append(it) }
        }
        b.header("Cookie", cookies)
        b.header("Accept", "application/json")
        b.header("X-Requested-With", "XMLHttpRequest")
        b.header("User-Agent", "AcmeClient/1.0.15 (${System.getProperty("os.name")})")
        // A null or blank token sends no Authorization header.
        Api.token?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    suspend fun call(path: String, form: Map<String, String>? = null): ApiResult {
        val b = common(Request.Builder().url(Api.url(path)))
        // Any non-null form makes a POST, even an empty one; null makes a GET.
        if (form != null) {
            val fb = FormBody.Builder(); form.forEach { (k, v) -> fb.add(k, v) }
            b.post(fb.build())
        } else b.get()
        return run(b.build(), keepSession = true, timeoutSec = 25)
    }

    suspend fun upload(
        path: String, fields: Map<String, String>, fileField: String,
        data: ByteArray, filename: String, mime: String,
    ): ApiResult = Api.postMultipart(path, fields, listOf(UploadFile(fileField, filename, mime, data)))

    private suspend fun run(
        req: Request, keepSession: Boolean, timeoutSec: Long,
    ): ApiResult = withContext(Dispatchers.IO) {
        // The derived client keeps the base client's settings but uses its own read and write
        // timeouts for this call.
        val c = Api.client.newBuilder()
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .writeTimeout(timeoutSec, TimeUnit.SECONDS).build()
        try {
            c.newCall(req).execute().use { resp ->
                if (keepSession) {
                    // Each value ends at ';' or ','; if several cookies match, the last one wins.
                    resp.headers("Set-Cookie").forEach { sc ->
                        Regex("PHPSESSID=([^;,]+)").find(sc)?.let { phpSession = it.groupValues[1] }
                    }
                }
                // A missing body becomes empty text, which fails to parse and falls through to the
                // non-object branch.
                val text = resp.body?.string().orEmpty()
                val el = runCatching { JsonParser.parseString(text) }.getOrNull()
                if (el != null && el.isJsonObject) {
                    val o = el.asJsonObject
                    if (o.s("status") == "success") {
                        ApiResult.Ok(o["result"] ?: JsonNull.INSTANCE, o.sn("message"))
                    } else {
                        ApiResult.Err(
                            o.s("message").ifBlank { tr("error_generic") },
                            code = o.sn("code"),
                        )
                    }
                } else {
                    // A body that is not a JSON object gives a generic error on a 2xx response;
                    // otherwise it gives the status, as in "HTTP 502".
                    ApiResult.Err(if (resp.isSuccessful) tr("error_generic") else "HTTP ${resp.code}")
                }
            }
        } catch (e: IOException) {
            ApiResult.Err(tr("error_no_connection"), offline = true)
        }
    }
}

package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.UploadFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object MktHttp {
    // Headers sent with every request: the UI language cookie, JSON accept,
    // the app user agent and, when logged in, the Bearer token.
    fun Request.Builder.common(): Request.Builder {
        header("Cookie", "ui_lang=${I18n.lang}")
        header("Accept", "application/json")
        header("X-Requested-With", "XMLHttpRequest")
        header("User-Agent", "DesktopApp/1.0.15 (${System.getProperty("os.name")})")
        // A blank token is treated as logged out and no Authorization header is sent.
        Api.token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        return this
    }

    // Posts form fields plus an optional image as multipart via Api.
    suspend fun multipart(path: String, fields: List<Pair<String, String>>, file: MktUpload?): ApiResult {
        // A null upload becomes an empty file list, so only the fields are posted.
        val files = listOfNotNull(file?.let { UploadFile(it.field, it.filename, it.mime, it.data) })
        return Api.postMultipart(path, files = files, fields = fields, timeoutSec = 30)
    }

    // Requests the path without following redirects and returns the
    // Location target made absolute, or null.
    suspend fun redirectTarget(path: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // A derived client that keeps the shared pool and settings but stops at the first 3xx
            // so its Location header can be read.
            val noRedirect = Api.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
            val req = Request.Builder().url(Api.url(path)).get().common().build()
            // use closes the response body so the connection returns to the pool.
            noRedirect.newCall(req).execute().use { r ->
                r.header("Location")?.let { loc ->
                    if (loc.startsWith("http")) loc else "https://site.example/${loc.trimStart('/')}"
                }
            }
        }.getOrNull()
    }
}

/*
 * Asks the cloud panel for a branch's realtime URL with a bearer token, and returns it only when
 * the JSON reply says "success".
 */
package az.noqta.desktop.staff.hub.server

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

// Fetches the realtime URL for a branch; null on any failure or non-success status.
internal class HubSyncRtTokenUrlClosure2(
    private val sync: HubSync,
    private val branch: Int,
    private val bearer: String,
) : suspend (CoroutineScope) -> String? {
    /**
     * Any exception, such as a network error, bad JSON or a missing result or url, becomes null.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = runCatching {
        // cloudBase is joined with no separator, so it must end with a slash.
        val req = Request.Builder().url("${sync.cloudBase}panel/rt-token?branch_id=$branch")
            .header("Authorization", "Bearer $bearer").get().build()
        // The call blocks until the reply arrives, and use closes the response.
        sync.http.newCall(req).execute().use { resp ->
            val body = JSONObject(resp.body?.string().orEmpty())
            if (body.optString("status") == "success") body.getJSONObject("result").getString("url") else null
        }
    }.getOrNull()
}

package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.core.InFlight
import az.noqta.desktop.staff.data.remote.FiscalRelay
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * LanRelay — the endpoint guard plus a timed plain-HTTP request to a register on the LAN.
 */
public object LanRelay {

    public data class Reply(val status: Int, val body: String, val error: String?)

    // Longest response body kept; anything past it is cut off.
    private const val MAX_BODY_CHARS = 500_000

    /**
     * The endpoint guard. Plain http to an IPv4 address, private (RFC1918) ranges only by
     * default. With [allowPublic] other addresses are allowed too, but loopback,
     * link-local and multicast are refused even then.
     *
     * null = reachable; a string = the reason it isn't.
     */
    public fun blockedReason(url: String, allowPublic: Boolean): String? {
        val parsed = url.toHttpUrlOrNull() ?: return "invalid address"
        if (parsed.scheme != "http") return "only plain http registers are supported"
        val octets = parseIpv4(parsed.host) ?: return "the register address must be an IP address"
        if (isPrivate(octets)) return null
        if (allowPublic && !isLoopbackOrLinkLocalOrMulticast(octets)) return null
        return "refused: ${parsed.host} is not on the local network"
    }

    public fun isPrivate(o: IntArray): Boolean =
        o[0] == 10 ||
            (o[0] == 172 && o[1] in 16..31) ||
            (o[0] == 192 && o[1] == 168)

    private fun isLoopbackOrLinkLocalOrMulticast(o: IntArray): Boolean =
        o[0] == 127 || o[0] == 0 || (o[0] == 169 && o[1] == 254) || o[0] >= 224

    public fun parseIpv4(host: String): IntArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        // The early return inside the lambda exits parseIpv4 entirely, so a single non-numeric
        // part makes the whole host null.
        val nums = parts.map { it.toIntOrNull() ?: return null }
        return if (nums.all { it in 0..255 }) nums.toIntArray() else null
    }

    /** Perform the request. Failures come back as a [Reply] with status 0 and an empty body. */
    public suspend fun execute(relay: FiscalRelay): Reply = withContext(Dispatchers.IO) {
        val url = relay.url ?: return@withContext Reply(0, "", "server sent no address")

        // The guard runs before any client is built, so a refused address never opens a
        // connection. allow_public counts only when it is exactly true; null means false.
        blockedReason(url, allowPublic = relay.allow_public == true)?.let { reason ->
            return@withContext Reply(0, "", reason)
        }

        // Clamp the server-supplied timeout to 5s – 2.5min.
        val timeoutSec = (relay.timeout ?: 60).coerceIn(5, 150)
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            // Overall bound slightly past the read timeout; connection failures are not retried.
            .callTimeout((timeoutSec + 5).toLong(), TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            // Redirects are not followed, so an allowed host cannot send the call elsewhere.
            .followRedirects(false)
            .addInterceptor(InFlight.all)
            .build()

        var contentType: String? = null
        val request = Request.Builder().url(url)
        (relay.headers ?: emptyList()).forEach { line ->
            val colon = line.indexOf(':')
            // A line without a colon, or one that starts with a colon, is skipped silently.
            if (colon > 0) {
                val name = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                // Content-Type is not sent as a plain header. It becomes the body's media type
                // instead, and an unparsable value leaves the body untyped.
                if (name.equals("Content-Type", ignoreCase = true)) contentType = value
                else request.header(name, value)
            }
        }
        // No keep-alive: every call uses a fresh connection.
        request.header("Connection", "close")

        val method = (relay.method ?: "POST").uppercase()
        // GET must carry a null body, because OkHttp rejects a body on GET. Every other method
        // gets a body, empty if none was supplied.
        val body = if (method == "GET") null
                   else (relay.body ?: "").toRequestBody(contentType?.toMediaTypeOrNull())
        request.method(method, body)

        // Any exception, including timeouts and refused connections, becomes status 0 with the
        // message in error. A status-0 reply does not show whether the register received the
        // request.
        return@withContext try {
            client.newCall(request.build()).execute().use { r ->
                Reply(r.code, r.body?.string().orEmpty().take(MAX_BODY_CHARS), null)
            }
        } catch (e: Exception) {
            // Exception type and message, capped at 280 characters.
            Reply(0, "", "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(280))
        }
    }
}

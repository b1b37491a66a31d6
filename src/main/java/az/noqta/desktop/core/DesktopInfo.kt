package az.noqta.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Shared GET /panel/desktop-info payload. */
object DesktopInfo {
    var info by mutableStateOf<JsonObject?>(null)
        private set

    // Raw access token this info was fetched for. A non-null info from a *different*
    // session than the one signed in now is stale (user logged out/in as someone else).
    private var owner: String? = null
    // Serializes load() so every caller gets the settled result.
    private val lock = Mutex()

    /** Concurrent callers are serialized; each gets the settled result. */
    suspend fun load(force: Boolean = false): JsonObject? = lock.withLock {
        // Captured once, so the owner recorded below is the token this request was made with, even
        // if the token changes while the fetch runs.
        val tok = Api.token
        // Re-fetch on force, when empty, or when owned by another session (so a prior
        // account's data is never shown).
        if (!force && info != null && owner == tok) return@withLock info
        val r = Api.get("panel/desktop-info")
        if (r is ApiResult.Ok) {
            info = obj(r.result)
            owner = tok
        } else if (owner != tok) {
            // Failed load that didn't confirm the current owner: drop any stale data rather
            // than risk leaking it into the new session.
            info = null
        }
        // On a failed load by the same owner, the previous info is kept and returned.
        info
    }

    /**
     * Clearing owner as well forces the next load() to fetch even when the token is unchanged.
     */
    fun invalidate() { info = null; owner = null }

    /**
     * Never null: an empty object when info is missing or has no region.
     */
    val region: JsonObject get() = info?.o("region") ?: JsonObject()

    /** The region's currency symbol from the server — never a number formatter, so the
     *  desktop shows it whatever the os locale is. Falls back to ₼ when blank. */
    val symbol: String get() = region.s("symbol").ifBlank { "₼" }
}

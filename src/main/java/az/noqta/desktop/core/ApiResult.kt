/*
 * Represents an API call's outcome: an Ok holding a JSON result and optional message, or an Err
 * with message, optional code and offline flag.
 */
package az.noqta.desktop.core

import com.google.gson.JsonElement
import com.google.gson.JsonNull

sealed class ApiResult {
    data class Ok(val result: JsonElement, val message: String?) : ApiResult()
    data class Err(val message: String, val code: String? = null, val offline: Boolean = false) : ApiResult()

    val ok: Boolean get() = this is Ok
    /**
     * An Err yields JsonNull, so json is never Kotlin null.
     */
    val json: JsonElement get() = (this as? Ok)?.result ?: JsonNull.INSTANCE
    val error: String? get() = (this as? Err)?.message
}

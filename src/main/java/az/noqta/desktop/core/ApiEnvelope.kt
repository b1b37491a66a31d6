package az.noqta.desktop.core

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

data class ApiEnvelope(
    val ok: Boolean,
    val root: JsonObject,          // failure: parse olunmayan gövdə üçün boş
    val message: String,
    val code: String? = null,
    val offline: Boolean = false,
) {
    /**
     * A missing result reads as JSON null, never as a Kotlin null.
     */
    val result: JsonElement get() = root.get("result") ?: JsonNull.INSTANCE
    fun toResult(): ApiResult =
        if (ok) ApiResult.Ok(result, message.takeIf { it.isNotBlank() })
        else ApiResult.Err(message, code, offline)
}

package az.noqta.desktop.core

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject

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
    /**
     * An envelope from an org.json body as [Api] reads it: [ok] says a JSON body came back, whose
     * own status then decides; without a body, [error] (or else [networkMessage]) is the message,
     * and a missing [error] marks a failed connection.
     */
    constructor(json: JSONObject?, ok: Boolean, error: String?, networkMessage: String?) :
        this(gsonOf(json, ok)?.let { envelopeOf(it) } ?: ApiEnvelope(
            false, JsonObject(), error ?: networkMessage.orEmpty(), offline = error == null,
        ))

    private constructor(e: ApiEnvelope) : this(e.ok, e.root, e.message ?: "", e.code, e.offline)

    val result: JsonElement get() = root.get("result") ?: JsonNull.INSTANCE
    fun toResult(): ApiResult =
        if (ok) ApiResult.Ok(result, message.takeIf { it.isNotBlank() })
        else ApiResult.Err(message, code, offline)
}

private fun gsonOf(json: JSONObject?, ok: Boolean): JsonObject? =
    if (ok && json != null) JsonParser.parseString(json.toString()).asJsonObject else null

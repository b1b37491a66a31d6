package az.noqta.desktop.staff.hub.server

import org.json.JSONObject

/**
 * One answer to a command envelope, shaped as
 *   `{"status":"success","result":{...}}`  or  `{"status":"error","message":"..."}`
 */
class HubAnswer private constructor(val json: JSONObject) {

    /**
     * The private constructor means every answer is built by ok or error, so "status" is always
     * "success" or "error" and no other shape leaves here.
     */
    companion object {
        /** Success with the handler's [result] object (omit `result` when null). */
        fun ok(result: Any? = null): HubAnswer = HubAnswer(
            JSONObject().put("status", "success").apply { if (result != null) put("result", result) },
        )

        /** Error carrying the given [message]. */
        fun error(message: String): HubAnswer =
            HubAnswer(JSONObject().put("status", "error").put("message", message))
    }
}

/*
 * Implements TermApi by sending each call to one panel endpoint and returning its ApiResult as is.
 * list is the only GET; every other call except the background upload posts a small parameter map.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

/** Terminal settings API backed by [Api].
 *  The background image upload is sent as multipart through [SetNet.upload]. */
internal object LiveTermApi : TermApi {
    override suspend fun list(): ApiResult = Api.get("panel/terminals-list")
    override suspend fun update(id: Int, name: String, zone: String): ApiResult =
        Api.post("panel/terminal-update", mapOf("id" to id, "name" to name, "zone" to zone))
    override suspend fun revoke(id: Int): ApiResult =
        Api.post("panel/terminal-revoke", mapOf("id" to id))
    override suspend fun lockSave(branchId: Int, sec: Int): ApiResult =
        Api.post("panel/terminal-lock-save", mapOf("branch_id" to branchId, "sec" to sec))
    override suspend fun pinSave(pin: String): ApiResult =
        Api.post("panel/owner-pin-save", mapOf("pin" to pin))
    /**
     * Clearing shares the owner-pin-save endpoint with pinSave and sends clear=1 instead of a pin.
     */
    override suspend fun pinClear(): ApiResult =
        Api.post("panel/owner-pin-save", mapOf("clear" to "1"))
    /**
     * The upload fields are a String map, so branchId is converted with toString here, while the
     * other calls post it as an Int.
     */
    override suspend fun bgUpload(branchId: Int, data: ByteArray, filename: String, mime: String): ApiResult =
        SetNet.upload(
            "panel/terminal-bg-upload",
            fields = mapOf("branch_id" to branchId.toString()),
            fileField = "image", data = data, filename = filename, mime = mime,
        )
    override suspend fun bgRemove(branchId: Int): ApiResult =
        Api.post("panel/terminal-bg-remove", mapOf("branch_id" to branchId))
}

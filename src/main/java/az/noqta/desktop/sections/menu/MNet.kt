/*
 * Wraps Api GET and multipart POST calls and turns each ApiEnvelope into Env, keeping ok, root and
 * message.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiEnvelope
import az.noqta.desktop.core.UploadFile

import com.google.gson.JsonObject

object MNet {
    data class Env(
        val ok: Boolean,
        val root: JsonObject,
        val message: String,
    ) {
        /**
         * This is root's raw "result" member, which is null when root lacks that key.
         */
        val result get() = root.get("result")
    }

    private fun ApiEnvelope.env() = Env(ok, root, message)

    suspend fun get(
        path: String,
        query: Map<String, Any?> = emptyMap(),
    ): Env = Api.getWhole(path, query, 120, false).env()

    class FilePart(
        val field: String,
        val filename: String,
        val mime: String,
        val bytes: ByteArray,
    )

    suspend fun multipart(
        path: String,
        fields: List<Pair<String, String>>,
        file: FilePart? = null,
    ): Env {
        // At most one file is sent. Without a FilePart, only the text fields go out.
        val files = if (file == null) emptyList() else listOf(UploadFile(file.field, file.filename, file.mime, file.bytes))
        return Api.postMultipartWhole(path, files = files, fields = fields, timeoutSec = 120).env()
    }
}

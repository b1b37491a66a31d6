package az.noqta.desktop.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Tiny key/value settings store.
 *
 * Persisted as one JSON map at `<dataDir>/settings.json`. Values are stored as
 * strings; callers coerce. A missing or unreadable file starts an empty map.
 */
object Prefs {

    private val file: File by lazy { File(AppDirs.data, "settings.json") }
    private val data: JsonObject by lazy {
        // A missing file, invalid JSON or a non-object root all yield an empty map, and nothing is
        // written until the first [put].
        runCatching { JsonParser.parseString(file.readText()).asJsonObject }
            .getOrElse { JsonObject() }
    }

    @Synchronized
    fun str(key: String): String? = data.get(key)?.takeIf { !it.isJsonNull }?.asString

    @Synchronized
    fun int(key: String): Int? = str(key)?.toIntOrNull()

    @Synchronized
    fun bool(key: String, default: Boolean = false): Boolean =
        str(key)?.let { it == "1" } ?: default

    /**
     * Stores [value] (booleans as `"1"`/`"0"`, anything else as its `toString`;
     * `null` removes the key) and writes the whole map through.
     */
    @Synchronized
    fun put(key: String, value: Any?) {
        when (value) {
            null -> data.remove(key)
            is Boolean -> data.addProperty(key, if (value) "1" else "0")
            else -> data.addProperty(key, value.toString())
        }
        // Write failures are ignored, so the change stays in memory for this run but may be
        // missing after restart.
        runCatching { file.writeText(Gson().toJson(data)) }
    }
}

package az.noqta.desktop.staff.hub.server

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * UI strings for the hub, read from the app_<lang>.json bundles on the classpath.
 * Unknown languages use az; missing keys fall back to en, then to the key itself.
 */
object HubText {
    val langs: Set<String> = setOf("az", "ru", "en", "tr")
    private val tables = ConcurrentHashMap<String, Map<String, String>>()

    fun forLang(lang: String): (String) -> String {
        val t: Map<String, String> = table(if (lang in langs) lang else "az")
        // For en the table is its own fallback, so it is not loaded twice.
        val fallback: Map<String, String> = if (lang == "en") t else table("en")
        return { key -> t[key] ?: fallback[key] ?: key }
    }

    /**
     * Each language is read from the classpath once and cached; a missing bundle caches as empty,
     * so lookups fall through to en or the key.
     */
    private fun table(l: String): Map<String, String> = tables.getOrPut(l) {
        val stream = HubText::class.java.getResourceAsStream("/i18n/app_$l.json")
            ?: return@getOrPut emptyMap<String, String>()
        val json = JSONObject(stream.bufferedReader(Charsets.UTF_8).readText())
        // Non-string values are kept as their string form via optString.
        json.keySet().associateWith { k -> json.optString(k) }
    }
}

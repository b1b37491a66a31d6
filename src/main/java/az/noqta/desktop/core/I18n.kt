package az.noqta.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Translations: web_<l>.json holds the web panel's wording, app_<l>.json the
 * desktop-only wording. wt() resolves web first, then app, then the key itself;
 * tr() prefers app over web.
 */
object I18n {
    val langs = listOf("az", "ru", "en", "tr")
    /**
     * Order of precedence: environment override, saved choice, then the system locale.
     */
    var lang by mutableStateOf(System.getenv("NQ_QA_LANG") ?: Prefs.str("lang") ?: defaultLang())
        private set
    private var web: Map<String, String> = emptyMap()
    private var app: Map<String, String> = emptyMap()
    // Shop vocabulary (web_shop_<l>.json / web_shop_clothing_<l>.json): when shop
    // terms are on, these override web/app.
    private var shopWeb: Map<String, String> = emptyMap()
    /** Whether the shop vocabulary is applied. */
    var shopTerms by mutableStateOf(false)
        private set
    var clothingTerms by mutableStateOf(false)
        private set

    /**
     * Runs after the property initializers above, so lang is already set when load() reads it.
     */
    init { load(lang) }

    /** [lang] as a settable property: setting it is [setLanguage]. */
    var language: String
        get() = lang
        @JvmName("assignLanguage") set(v) = setLanguage(v)

    fun setShop(on: Boolean, clothing: Boolean = false) {
        val cl = on && clothing
        // Clothing terms only apply with shop terms on; no change means no reload.
        if (on == shopTerms && cl == clothingTerms) return
        shopWeb = if (on) shopWords(lang, cl) else emptyMap()
        clothingTerms = cl
        shopTerms = on
    }

    private fun shopWords(code: String, clothing: Boolean): Map<String, String> =
        if (clothing) read("web_shop_$code") + read("web_shop_clothing_$code") else read("web_shop_$code")

    private fun defaultLang() = when (Locale.getDefault().language) {
        "az" -> "az"; "ru" -> "ru"; "en" -> "en"; "tr" -> "tr"; else -> "az"
    }

    private fun read(name: String): Map<String, String> {
        // A missing resource yields an empty map, so lookups fall back to the key itself.
        val res = I18n::class.java.getResourceAsStream("/i18n/$name.json") ?: return emptyMap()
        val text = res.bufferedReader(Charsets.UTF_8).readText()
        return JsonParser.parseString(text).asJsonObject.entrySet().associate { it.key to str(it.value) }
    }

    private fun load(code: String) {
        web = read("web_$code")
        app = read("app_$code")
        shopWeb = if (shopTerms) shopWords(code, clothingTerms) else emptyMap()
    }

    fun setLanguage(code: String) {
        // Unknown codes are ignored, so lang always stays one of langs.
        if (code !in langs) return
        Prefs.put("lang", code)
        // Maps load before lang changes, so recomposition triggered by lang sees the new wording.
        load(code)
        lang = code
    }

    /** Replaces %1, %2, … with the args by position, then each %s/%d in turn; %% becomes %. */
    fun fmt(s: String, args: Array<out Any?>): String {
        if (args.isEmpty()) return s.replace("%%", "%")
        var r = s
        // Positional first: fmt("%1 of %2", [3, 5]) gives "3 of 5". Any %1 left unreplaced is
        // never matched as %s.
        args.forEachIndexed { i, a -> r = r.replace("%${i + 1}", a?.toString() ?: "") }
        var n = 0
        // Surplus %s/%d markers with no arg left stay as written.
        r = Regex("%s|%d").replace(r) { args.getOrNull(n++)?.toString() ?: it.value }
        return r.replace("%%", "%")
    }

    /** [fmt] with the args written out. */
    @JvmName("fmtArgs") fun fmt(s: String, vararg args: Any?): String = fmt(s, args)

    /** Web wording with shop vocabulary applied first: shop overrides beat web,
     *  then app, then the key itself. */
    fun wt(key: String, vararg args: Any?): String {
        // Reads the Compose state so callers recompose when language or shop settings change.
        @Suppress("UNUSED_VARIABLE") val readers = lang to shopTerms to clothingTerms
        val s = shopWeb[key] ?: web[key] ?: app[key] ?: key
        return fmt(s, args)
    }

    fun tr(key: String, vararg args: Any?): String {
        lang // read, so Compose recomposes on language change
        val s = app[key] ?: web[key] ?: key
        return fmt(s, args)
    }

    fun hasWeb(key: String) = web.containsKey(key)

    /** [tr] under its short name. */
    fun t(key: String, vararg args: Any?): String = tr(key, *args)
}

/** Top-level forms of [I18n.wt] and [I18n.tr], as the screens import them. */
fun wt(key: String, vararg args: Any?): String = I18n.wt(key, *args)
fun tr(key: String, vararg args: Any?): String = I18n.tr(key, *args)
/** [tr] of this key, for call sites that read `"key".tr(args)`. */
@JvmName("trKey") fun String.tr(vararg args: Any?): String = I18n.tr(this, *args)

package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.wt
import java.io.File

/** Pure helpers for the Terminal editor (no Compose). */
object TermUi {
    /** Largest accepted background image in bytes (8 MiB). */
    const val BG_MAX = 8388608L

    /** Idle-lock label. */
    fun lockLabel(sec: Int): String = when {
        sec == 0 -> wt("term_lock_never")
        // Values under a minute show as seconds; longer ones use whole minutes with integer
        // division, so 90 shows as 1 minute.
        sec < 60 -> "$sec ${wt("term_sec")}"
        else -> "${sec / 60} ${wt("term_min")}"
    }

    /** Lock-choice options from the allowed ladder, with the current value
     *  always present (appended if missing). */
    fun lockOptions(choices: List<Int>, current: Int): List<Pair<Int, String>> {
        // An appended current value goes at the end, after the ladder, and is not sorted into
        // place.
        val extended = if (choices.contains(current)) choices else choices + current
        return extended.map { it to lockLabel(it) }
    }

    /** Zone picker options: "" first (ungrouped) then the zones, with the current
     *  zone always present so an existing value is never silently dropped. */
    fun zoneOptions(zones: List<String>, current: String): List<Pair<String, String>> {
        val out = mutableListOf("")
        out.addAll(zones)
        // An empty current means ungrouped, which is already the first entry, so it is never added
        // twice.
        if (current.isNotEmpty() && current !in out) out += current
        return out.map { it to (it.ifEmpty { wt("term_zone_none") }) }
    }

    /** Digits-only PIN input, max 4. */
    fun pinInput(s: String): String = s.filter { it in '0'..'9' }.take(4)

    /** A PIN is valid only when exactly 4 digits. */
    fun pinValid(s: String): Boolean = s.length == 4 && s.all { it in '0'..'9' }

    fun deviceSub(t: TermDevice): String =
        "${t.platform} \u00b7 ${wt("term_added")} ${t.created}"

    val bgExts = listOf("jpg", "jpeg", "png", "webp")

    /** Reads a background image for upload; null if the type, size or read is not acceptable. */
    fun bgUpload(f: File): Pair<ByteArray, String>? {
        val mime = when (f.extension.lowercase()) {
            "jpg" -> "image/jpeg"
            "png" -> "image/png"
            "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> return null
        }
        // Empty files are refused, and so are files over BG_MAX; a file of exactly 8388608 bytes
        // is accepted.
        if (f.isFile && f.length() > 0L && f.length() <= BG_MAX) {
            // A read failure gives null, the same as a rejected type or size.
            return runCatching { f.readBytes() }.getOrNull()?.let { it to mime }
        }
        return null
    }
}

package az.noqta.desktop.staff.data.remote

/** Aktiv dile görə ad seçmə — boş sahələr atlanır, axır ki özü dolu sahədən istifadə edir. */
internal fun pickName(lang: String, az: String?, en: String?, ru: String?): String {
    // Only "en" and "ru" get a preferred field; every other language starts from Azerbaijani.
    val primary = when (lang) {
        "en" -> en?.takeIf { it.isNotBlank() }
        "ru" -> ru?.takeIf { it.isNotBlank() }
        else -> null
    }
    // Blank fields are skipped; ru is the last resort even if blank, then "" when all are null.
    return primary ?: az?.takeIf { it.isNotBlank() } ?: en?.takeIf { it.isNotBlank() } ?: ru ?: ""
}

package az.noqta.desktop.sections.stock

/** Per-row parse detail. */
data class SImportRow(
    val line: Int, val title: String, val status: String,
    val changes: List<String>, val error: String,
)

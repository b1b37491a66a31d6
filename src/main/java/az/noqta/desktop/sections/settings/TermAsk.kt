package az.noqta.desktop.sections.settings

/** A confirmation prompt: title, text, confirm label and the action to run on confirm. */
internal data class TermAsk(
    val title: String,
    val text: String,
    val yes: String,
    val action: () -> Unit,
)

package az.noqta.desktop.sections.settings

/** A status message — success (ok) or error. */
private data class TermMsg(val text: String, val ok: Boolean)

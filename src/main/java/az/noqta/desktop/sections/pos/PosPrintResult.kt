package az.noqta.desktop.sections.pos

/** Outcome of a print: an optional [message]; [error] marks a failure. */
data class PosPrintResult(val message: String?, val error: Boolean)

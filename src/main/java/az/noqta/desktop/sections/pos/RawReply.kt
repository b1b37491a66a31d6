package az.noqta.desktop.sections.pos

/** Raw server reply: the [ok] flag with an optional message, warning and code. */
data class RawReply(val ok: Boolean, val message: String?, val warning: String?, val code: String?)

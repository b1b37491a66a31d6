package az.noqta.desktop.sections.pos

/** Approval dialog state: its title and the callback that resends the request. */
data class Approval(val title: String, val resend: (String) -> Unit)

package az.noqta.desktop.staff.hub.server

/** The hub's diagnostics, on standard error. */
internal fun hubLog(message: String) = System.err.println("[hub] $message")

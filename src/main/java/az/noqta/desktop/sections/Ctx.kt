package az.noqta.desktop.sections

import az.noqta.desktop.core.Session

/** The selected branch a section talks to. */
data class Ctx(val session: Session, val branchId: Int, val title: String) {
    /** The stock routes' name for this context: each stock screen takes the Ctx itself. */
    val styxy: Ctx get() = this
}

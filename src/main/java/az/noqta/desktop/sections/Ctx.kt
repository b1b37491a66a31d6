package az.noqta.desktop.sections

import az.noqta.desktop.core.Session

/** The selected branch a section talks to. */
data class Ctx(val session: Session, val branchId: Int, val title: String)

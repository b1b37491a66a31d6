package az.noqta.desktop.sections.pos

/** A menu category as the banquet dish picker filters by it. */
data class BqCat(val id: String, val name: String)

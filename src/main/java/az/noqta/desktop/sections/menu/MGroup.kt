package az.noqta.desktop.sections.menu

/** A menu group: id and name. */
data class MGroup(val id: Int, val name: String)

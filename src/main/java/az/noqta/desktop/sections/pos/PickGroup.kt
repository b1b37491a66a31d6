package az.noqta.desktop.sections.pos

/** A group of options with its selection limits. */
data class PickGroup(
    val id: Int, val name: String, val multi: Boolean, val minSel: Int, val maxSel: Int,
    val options: List<PickOption>
)

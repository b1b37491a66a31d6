package az.noqta.desktop.sections.menu

/** Pack row used for unit conversion. */
data class MPack(val k: Int, val name: String, val qty: Double)

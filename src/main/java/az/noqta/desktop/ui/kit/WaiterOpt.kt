package az.noqta.desktop.ui.kit

/** A selectable waiter: id and display name. */
data class WaiterOpt(val id: Int, val name: String)

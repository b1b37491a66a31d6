package az.noqta.desktop.ui.kit

/** Which waiters an order may be handed to. */
object WaiterPick {
    /** Everyone when the user may assign others, otherwise only the user's own entry. */
    fun options(all: List<WaiterOpt>, me: Int, canAssign: Boolean): List<WaiterOpt> =
        if (canAssign) all else all.filter { it.id == me }
}

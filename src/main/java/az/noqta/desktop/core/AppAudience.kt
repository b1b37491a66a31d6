package az.noqta.desktop.core

object AppAudience {
    val isTerminal: Boolean get() = false
    val isBiznes: Boolean get() = false

    /** Call forms of the two flags above. */
    @JvmName("isTerminalBuild") fun isTerminal(): Boolean = isTerminal
    @JvmName("isBiznesBuild") fun isBiznes(): Boolean = isBiznes

    /** Whether a signed-in session should see this app at all. */
    fun allows(s: Session): Boolean {
        // Terminal sessions pass only when the app is not the business build, whatever their role.
        if (s.isTerminal) return !isBiznes

        val leader = s.isOwner || s.isManager
        return if (leader) isBiznes else !isBiznes
    }
}

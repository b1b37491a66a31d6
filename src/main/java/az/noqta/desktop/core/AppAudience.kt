package az.noqta.desktop.core

import az.noqta.desktop.BuildInfo

object AppAudience {
    /**
     * The build's audience ([BuildInfo.AUDIENCE]: staff, biznes or terminal), unless the start names
     * another with the system property `nq.audience` or the environment variable `NQ_AUDIENCE`.
     */
    val name: String = (System.getProperty("nq.audience") ?: System.getenv("NQ_AUDIENCE"))
        ?.takeIf { it in setOf("staff", "biznes", "terminal") } ?: BuildInfo.AUDIENCE
    val isTerminal: Boolean get() = name == "terminal"
    val isBiznes: Boolean get() = name == "biznes"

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

/*
 * Holds one terminal device's settings, with defaults for everything except the token and branch
 * id, and turns them into a branch-level terminal session.
 */
package az.noqta.desktop.terminal

import az.noqta.desktop.core.Session

data class TermConf(
    val token: String,
    val branchId: Int,
    val branchTitle: String = "",
    val id: Int = 0,
    val name: String = "",
    val zone: String = "",
    val device: String = "",
    val lockSec: Int = 60,
    val logo: String = "",
    val supportPhone: String = "+994500000000",
    val zones: List<String>? = null,
    val pinLocked: Boolean = false,
    val background: String? = null,
    val cards: Int = 0,
) {
    /**
     * Only the token and branch fields carry over, and the role "branch" is what sends TerminalApp
     * to the PIN screen.
     */
    fun venueSession() = Session(
        token = token,
        role = "branch",
        branchId = branchId,
        branchTitle = branchTitle,
        isTerminal = true,
    )
}

package az.noqta.desktop.terminal

/** A device claimed through mapi/terminal/device/claim: its token and id, branch and name. */
data class TerminalClaim(
    val deviceToken: String,
    val deviceId: Int,
    val branchTerm: String,
    val branchTitle: String,
    val name: String,
)

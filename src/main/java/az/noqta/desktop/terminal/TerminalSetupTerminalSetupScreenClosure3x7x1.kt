/*
 * Captures the state holders backToLogin needs so it can be passed as a no-argument callback; no
 * scope is captured, so the call happens directly inside invoke.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.MutableState

/**
 * Reference to [backToLogin], bound to the setup screen's state.
 */
internal class TerminalSetupTerminalSetupScreenClosure3x7x1(
    private val ownerToken: MutableState<String?>,
    private val branches: MutableState<List<Pair<Int, String>>>,
    private val branch: MutableState<Pair<Int, String>?>,
    private val password: MutableState<String>,
    private val otp: MutableState<String>,
    private val otpNeeded: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // password and otp share a type, as do ownerToken and error, so the order must follow
        // backToLogin's parameters.
        backToLogin(ownerToken, branches, branch, password, otp, otpNeeded, error)
    }
}

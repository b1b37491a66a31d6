/*
 * Captures the setup screen's scope and sign-in state holders so signIn can be passed as a
 * no-argument callback. The holders themselves are passed, not their values, so each call sees
 * whatever the screen holds at that moment.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Reference to [signIn], bound to the setup screen's state.
 */
internal class TerminalSetupTerminalSetupScreenClosure3x5x1(
    private val scope: CoroutineScope,
    private val digits: MutableState<String>,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val otp: MutableState<String>,
    private val otpNeeded: MutableState<Boolean>,
    private val ownerToken: MutableState<String?>,
    private val branches: MutableState<List<Pair<Int, String>>>,
    private val branch: MutableState<Pair<Int, String>?>
) : () -> Unit {
    override fun invoke() {
        // digits, password and otp share one type, as do busy and otpNeeded, so a wrong order
        // compiles silently; match signIn's parameter list.
        signIn(scope, digits, password, busy, error, otp, otpNeeded, ownerToken, branches, branch)
    }
}

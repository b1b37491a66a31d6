/*
 * Undoes a half-finished setup when the screen's effect ends. Compose calls dispose when the
 * DisposableEffect leaves composition or its keys change. If an owner token is still held, the
 * same reset as the back-to-login callback runs on the screen's holders.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * On dispose, returns to the login step if an owner token is still held.
 */
class TerminalSetupTerminalSetupScreenLambdaLambdaInlinedOnDisposeClosure40x39x1(
    private val ownerTokenDelegate: MutableState<String?>,
    private val branchesDelegate: MutableState<List<Pair<Int, String>>>,
    private val branchDelegate: MutableState<Pair<Int, String>?>,
    private val passwordDelegate: MutableState<String>,
    private val otpDelegate: MutableState<String>,
    private val otpNeededDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        // The token is read when dispose runs, not when the effect started; with no token held,
        // dispose does nothing.
        if (ownerTokenDelegate.value != null) {
            // The argument order is the same as in the back-to-login callback class.
            backToLogin(
                ownerTokenDelegate,
                branchesDelegate,
                branchDelegate,
                passwordDelegate,
                otpDelegate,
                otpNeededDelegate,
                errorDelegate
            )
        }
    }
}

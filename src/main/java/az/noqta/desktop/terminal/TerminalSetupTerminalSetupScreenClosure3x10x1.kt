/*
 * Captures the setup screen's coroutine scope and state holders so connect can be passed as a
 * no-argument callback that works on the screen's live state.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Reference to [connect], bound to the setup screen's state.
 */
internal class TerminalSetupTerminalSetupScreenClosure3x10x1(
    private val scope: CoroutineScope,
    private val branch: MutableState<Pair<Int, String>?>,
    private val ownerToken: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
    private val zone: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // name and zone are both MutableState<String>, so a swapped order would still compile;
        // keep it matching connect's parameter list.
        connect(scope, branch, ownerToken, busy, name, error, zone)
    }
}

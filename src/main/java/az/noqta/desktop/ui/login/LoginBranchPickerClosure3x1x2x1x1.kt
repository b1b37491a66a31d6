/*
 * A suspend callback that ignores its coroutine scope and logs the app state out.
 */
package az.noqta.desktop.ui.login

import az.noqta.desktop.core.AppState

import kotlinx.coroutines.CoroutineScope

internal class LoginBranchPickerClosure3x1x2x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppState.logout()
    }
}

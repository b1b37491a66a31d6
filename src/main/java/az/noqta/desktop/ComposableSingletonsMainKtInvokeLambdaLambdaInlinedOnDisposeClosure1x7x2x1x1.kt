/*
 * Returned from a DisposableEffect so that, when the effect leaves composition or its keys change,
 * the focus listener is removed from the scope's window.
 */
package az.noqta.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

import java.awt.event.WindowFocusListener

/**
 * Dispose olunanda pəncərənin fokus dinləyicisini silir.
 */
class ComposableSingletonsMainKtInvokeLambdaLambdaInlinedOnDisposeClosure1x7x2x1x1(
    private val scope: FrameWindowScope,
    private val listener: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}

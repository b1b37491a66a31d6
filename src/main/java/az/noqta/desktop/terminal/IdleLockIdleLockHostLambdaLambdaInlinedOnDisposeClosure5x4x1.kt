package az.noqta.desktop.terminal

import androidx.compose.runtime.DisposableEffectResult

/**
 * The DisposableEffect onDispose result for IdleLockHost: unregisters the global AWT listener.
 */
class IdleLockIdleLockHostLambdaLambdaInlinedOnDisposeClosure5x4x1 : DisposableEffectResult {
    override fun dispose() {
        // Must mirror the registration, or the global listener keeps touching after the host
        // leaves composition.
        IdleLock.listenAwt(false)
    }
}

package az.noqta.desktop.terminal

import az.noqta.desktop.core.Api
import kotlinx.coroutines.CoroutineScope

/** PIN re-lock: revokes the access token held in PIN mode ([pinToken]) server-side.
 *  Best-effort: any failure is swallowed. */
internal class TerminalDeviceLockClosure(
    private val pinToken: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; runCatching discards every failure, including cancellation, so
     * re-locking never reports whether revocation succeeded.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { Api.postAs(pinToken, "mapi/logout", emptyMap(), 10) }
    }
}

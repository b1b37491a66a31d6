package az.noqta.desktop.terminal

import az.noqta.desktop.core.Api
import kotlinx.coroutines.CoroutineScope

/** Terminal "remove this device": revokes the registered [token] server-side.
 *  Best-effort: any failure is swallowed. */
internal class TerminalDeviceForgetClosure(
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the logout call runs in the caller's coroutine, and
     * runCatching also swallows cancellation thrown inside it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { Api.postAs(token, "mapi/logout", emptyMap(), 10) }
    }
}

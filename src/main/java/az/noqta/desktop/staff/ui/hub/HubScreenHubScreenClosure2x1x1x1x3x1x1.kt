/*
 * Packs the busy flag, session and branch id into a suspend lambda that calls startHub.
 */
package az.noqta.desktop.staff.ui.hub

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Session
import kotlinx.coroutines.CoroutineScope

internal class HubScreenHubScreenClosure2x1x1x1x3x1x1(
    private val busy: MutableState<Boolean>,
    private val session: Session,
    private val branchId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The passed scope is unused; startHub gets only the captured values.
        startHub(busy, session, branchId)
    }
}

/*
 * Suspend close action that sets the order's status to "done" and then either closes the screen or
 * reports the failure.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Mark the order "done"; on success close the screen, otherwise show
 *  the error. */
internal class OrderScreenOrderScreenClosure8x5x1x21x1x1(
    private val repo: Repository,
    private val id: String,
    private val onClose: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = repo.orderStatusUpdate(id, "done")
        // Cleared before the branch, so the busy flag drops after both a successful close and a
        // failure.
        busyState.value = false
        // Any result that is not an Error counts as success and closes the screen.
        when (r) {
            is ApiResult.Error -> Toast.show(tr("order_close_failed", r.message))
            else -> onClose()
        }
    }
}

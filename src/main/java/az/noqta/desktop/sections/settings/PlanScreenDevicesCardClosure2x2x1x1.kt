/*
 * Suspending callback that releases one device through ops.release by its id; on Ok it toasts the
 * plan_dev_released text and calls onChanged, and on Err it toasts the returned message.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanDevice
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

// Releases a device from the plan, reports the outcome and clears the busy marker.
internal class PlanScreenDevicesCardClosure2x2x1x1(
    private val ops: PlanOps,
    private val dev: PlanDevice,
    private val onChanged: () -> Unit,
    private val busy: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = ops.release(dev.id)) {
            is ApiResult.Ok -> { Toast.show(wt("plan_dev_released")); onChanged() }
            is ApiResult.Err -> Toast.show(r.message)
        }
        // Clears busy after both Ok and Err, so the marker is reset whichever way release
        // returned.
        busy.value = null
    }
}

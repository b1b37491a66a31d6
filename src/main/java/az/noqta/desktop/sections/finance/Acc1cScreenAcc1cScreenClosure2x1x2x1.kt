/*
 * Compose wrapper that shows a period picker bound to a shared period state and resets the shared
 * data state on every change.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import com.google.gson.JsonObject

/** Period picker; choosing a new period clears the loaded data. */
internal class Acc1cScreenAcc1cScreenClosure2x1x2x1(private val periodState: MutableState<DPeriod>, private val dataState: MutableState<JsonObject?>) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Both writes happen in one callback, so readers of the data state never see the old
        // period's data paired with the new period.
        DPeriodPicker(periodState.value) { periodState.value = it; dataState.value = null }
    }
}

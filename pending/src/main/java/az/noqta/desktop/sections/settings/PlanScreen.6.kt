package az.noqta.desktop.sections.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import az.noqta.desktop.core.PlanDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Accessors for the plan screen's remembered state.
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String?>.error: String?
    get() = value
    set(v) { value = v }

private var MutableState<Int>.tick: Int
    get() = value
    set(v) { value = v }

private fun DrawScope.linearProgressDrawScope() {
    // The usage meter's progress indicator draws nothing extra.
}

// Accessors for the devices card's remembered state.
private var MutableState<PlanDevice?>.ask: PlanDevice?
    get() = value
    set(v) { value = v }

private var MutableState<Int?>.busy: Int?
    get() = value
    set(v) { value = v }

/** Closes the confirmation, marks the device as busy and switches it in the background. */
private fun onDeviceChosen(
    dev: PlanDevice,
    scope: CoroutineScope,
    askState: MutableState<PlanDevice?>,
    busyState: MutableState<Int?>,
    ops: PlanOps,
    onChanged: () -> Unit,
) {
    askState.ask = null
    // Holds the device id rather than a flag, so only the chosen device's row shows as busy.
    busyState.busy = dev.id
    scope.launch {
        ops.switchDevice(dev)
        onChanged()
        // Cleared only after onChanged returns, so the row stays marked busy through the caller's
        // refresh as well as the switch.
        busyState.busy = null
    }
}

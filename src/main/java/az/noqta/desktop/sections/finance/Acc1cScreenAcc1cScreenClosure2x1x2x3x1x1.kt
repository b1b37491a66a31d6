/*
 * A suspend function object that runs acc1cLoad with the busy flag, bid, all flag, period and data
 * state it captured.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DPeriod
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

internal class Acc1cScreenAcc1cScreenClosure2x1x2x3x1x1(
    private val busy: MutableState<Boolean>,
    private val bid: Int,
    private val all: MutableState<Boolean>,
    private val period: MutableState<DPeriod>,
    private val data: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        // The MutableState objects themselves are passed, not their current values, so acc1cLoad
        // can read and update the screen's shared state.
        acc1cLoad(busy, bid, all, period, data)
    }
}

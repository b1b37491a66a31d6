/*
 * FlowRow content for the pay sheet's method picker, where the selected key lives in shared state
 * and any change resets the guest lookup state.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** One chip per payment method; picking one clears the guest info and error. */
internal class PosOrderDialogsPaySheetClosure6x12(
    private val methods: List<Pair<String, String>>,
    private val method: MutableState<String>,
    private val guestInfo: MutableState<JsonObject?>,
    private val guestError: MutableState<String?>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        // Each pair holds the key stored on selection and the label shown on the chip.
        for ((k, l) in methods) {
            // Clicking the already selected method still clears both guest values.
            PosChoice(l, method.value == k, onClick = {
                method.value = k
                guestInfo.value = null
                guestError.value = null
            })
        }
    }
}

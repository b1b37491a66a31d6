package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Axından gələn mesajları toast kimi göstərir. */
internal object PosFiscalBiznesServicesClosure2x1x1 : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each message from the flow is shown as a toast, in the order it arrives.
        Toast.show(value)
    }
}

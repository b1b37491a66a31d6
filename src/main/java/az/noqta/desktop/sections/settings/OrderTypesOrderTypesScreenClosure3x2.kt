/*
 * Renders the order types screen body as a DScroll whose content is an
 * OrderTypesOrderTypesScreenClosure3x2x1 built from the same nine values this class receives. The
 * zone list, mutable states, context and coroutine scope pass through unchanged, so whatever the
 * content writes into those states reaches the code that created them.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DScroll

import kotlinx.coroutines.CoroutineScope

/** Scrollable body of the order types screen; the actual cards are built by the nested content lambda. */
internal class OrderTypesOrderTypesScreenClosure3x2(
    private val zones: SnapshotStateList<OTZone>,
    private val cfgState: MutableState<Map<String, OTType>>,
    private val fiscalVatState: MutableState<String>,
    private val vatsState: MutableState<List<String>>,
    private val ctx: Ctx,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val tickState: MutableState<Int>,
    private val kioskUrlState: MutableState<String>,
) {
    @Composable
    operator fun invoke(it: Boolean) {
        // The content instance is constructed anew on every run of this composable, receiving the
        // constructor arguments in their declared order.
        DScroll(
            content = OrderTypesOrderTypesScreenClosure3x2x1(
                zones,
                cfgState,
                fiscalVatState,
                vatsState,
                ctx,
                scope,
                busyState,
                tickState,
                kioskUrlState,
            ),
        )
    }
}

/*
 * Runs as a coroutine body that sends the route sheet in data to the printers through
 * routeSheetToPrinter.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Prints the route sheet via the printers. */
internal class PosDeliveryDeliveryScreenClosure4x5x3x3x1x1x1(
    private val data: JsonObject,
    private val ctx: Ctx,
    private val courierState: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // courierState is read when invoked, so the courier selected at that moment is used.
        val msg = routeSheetToPrinter(data, courierState.value, ctx)
        // Only a non-null message is shown.
        if (msg != null) Toast.show(msg)
    }
}

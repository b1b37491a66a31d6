/*
 * Wraps deliveryScreenLoad as a suspend function of a CoroutineScope, passing on the branch id and
 * the shared holders for current time, load state and selection; the scope argument itself goes
 * unused.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

internal class PosDeliveryDeliveryScreenClosure4x6x1x1(
    private val branchId: Int,
    private val now: MutableState<LocalDateTime>,
    private val state: MutableState<Loadable<JsonObject>>,
    private val sel: MutableState<Set<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deliveryScreenLoad(branchId, now, state, sel)
    }
}

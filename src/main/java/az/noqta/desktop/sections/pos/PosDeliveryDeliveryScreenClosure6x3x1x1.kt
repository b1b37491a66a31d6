/*
 * Suspend block that fits a CoroutineScope-receiving lambda slot. On each call it ignores the
 * scope and passes its four captured values, bid, now, state and sel, unchanged to
 * deliveryScreenLoad.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDateTime

/** Çatdırılma siyahısını yenidən yükləyir. */
internal class PosDeliveryDeliveryScreenClosure6x3x1x1(
    private val bid: Int,
    private val now: MutableState<LocalDateTime>,
    private val state: MutableState<Loadable<JsonObject>>,
    private val sel: MutableState<Set<String>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deliveryScreenLoad(bid, now, state, sel)
    }
}

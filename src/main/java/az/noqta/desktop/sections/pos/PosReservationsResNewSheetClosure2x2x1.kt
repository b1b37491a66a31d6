/*
 * Draws one rounded chip per entry in s inside a FlowRow, labelled with the entry's time value.
 * The chip matching the chosen slot is highlighted, and a click makes that entry the chosen slot.
 * The selection lives in chosen, which the create request reads. Picking a slot also resets
 * tableId to 0, which the create request sends as no table.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

/** Slot chip row — callers wrap in a FlowRow for wrap-at-width behaviour. */
internal class PosReservationsResNewSheetClosure2x2x1(
    private val s: List<JsonObject>,
    private val chosen: MutableState<JsonObject?>,
    private val tableId: MutableState<Int>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        // A chip counts as chosen when its start value equals that of chosen, not when it is the
        // same object. When nothing is chosen, the left side is null and no chip is marked.
        s.forEach { sl ->
            val on = chosen.value?.let { s(it, "start") } == s(sl, "start")
            // RoundedCornerShape(50) is a 50 percent radius, giving a pill shape. Background and
            // text colours swap between the chosen and unchosen looks.
            Text(
                s(sl, "time"),
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (on) NQ.tealDark else NQ.teal50)
                    .clickable(onClick = remember(sl) {
                        {
                            // The click handler is remembered per slot. It stores the whole slot
                            // object, which the create request later passes in as c.
                            chosen.value = sl
                            // A table picked earlier is dropped, since 0 is sent as an empty
                            // table_id.
                            tableId.value = 0
                        }
                    })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = inter(13.sp, FontWeight.SemiBold, if (on) NQ.onAccent else NQ.tealDark),
            )
        }
    }

}

/*
 * Draws the cart footer of the POS order editor and wires its buttons to sendOrder. The fee row
 * and the total appear only while engine.hasNew is true, and every button is gated on that same
 * flag. Every button hands sendOrder the same engine, scope, busy, order, addKey, shop, onClose
 * and addBefore values, so busy is shared between the send call and the buttons' flags.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.core.ClientKey
import kotlinx.coroutines.CoroutineScope

/** Order editor cart footer: service fee and total for the new lines, then the send/save/check-out actions. */
@Composable
internal fun ColumnScope.OrderEditorContent(
    engine: PosEngine,
    order: Order,
    shop: Boolean,
    scope: CoroutineScope,
    addKey: ClientKey,
    addBefore: MutableState<Pair<String, List<OrderLine>>?>,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    if (engine.hasNew) {
        // Service fee on the new lines, unless switched off for this order.
        val pct = if (order.serviceOff) 0.0 else order.servicePct
        // A switched-off fee, or a zero or negative percentage, leaves the row out entirely.
        if (pct > 0.0) {
            // pct is a percentage: the product is rounded to a whole number before dividing by
            // 100, giving the fee to the hundredth; a 24.50 cart at 10 gives round(245.0) = 245,
            // shown as 2.45.
            PosRow(
                wt("service_fee_label") + " " + pctText(pct),
                moneyAzn(Math.round(engine.cartTotal * pct) / 100.0),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(wt("order_total_label"), style = inter(14.sp, FontWeight.SemiBold, NQ.black), modifier = Modifier.weight(1f))
            // Shows only the new lines' total with a plus sign; the fee row above is not added in.
            Text("+" + moneyAzn(engine.cartTotal), style = inter(22.sp, FontWeight.Bold, NQ.black))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shop mode gets one checkout button; other orders get Send and Save, which differ only by
        // save = true.
        if (shop) {
            DButton(
                tr("desk_shop_checkout"),
                Icons.Outlined.Check,
                BtnKind.Primary,
                engine.hasNew,
                busy.value,
                Modifier.fillMaxWidth(),
                { sendOrder(engine, scope, busy, order, addKey, shop, onClose, addBefore) },
            )
        } else {
            // Send passes the new lines on normally; Save stores them with save = true.
            DButton(
                tr("waiter_send"),
                Icons.AutoMirrored.Outlined.Send,
                BtnKind.Primary,
                engine.hasNew,
                busy.value,
                Modifier.fillMaxWidth(),
                { sendOrder(engine, scope, busy, order, addKey, shop, onClose, addBefore) },
            )
            // Unlike Send, this button folds busy into its hasNew flag and passes false where Send
            // passes busy.value.
            DButton(
                wt("order_save_nokitchen"),
                Icons.Outlined.Save,
                BtnKind.Secondary,
                engine.hasNew && !busy.value,
                false,
                Modifier.fillMaxWidth(),
                { sendOrder(engine, scope, busy, order, addKey, shop, onClose, addBefore, save = true) },
            )
        }
    }
}

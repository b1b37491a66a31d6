package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
fun ExpiryCard(model: StockModel, onWriteOff: (SExpiry) -> Unit) {
    // A null list means there is no expiry data, so the whole card is skipped. An empty list still
    // shows the card, with the "none" text.
    val list = model.expiry ?: return
    SCard(
        wt("exp_title"),
        extra = {
            Text(
                wt("exp_within"),
                style = inter(12.sp, color = NQ.gray),
            )
            DIconButton(Icons.Outlined.Remove, size = 28.dp, onClick = { model.changeExpDays(model.expDays - 1) })
            Text(
                "${model.expDays}",
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                modifier = Modifier.widthIn(min = 22.dp),
                textAlign = TextAlign.Center,
            )
            DIconButton(Icons.Outlined.Add, size = 28.dp, onClick = { model.changeExpDays(model.expDays + 1) })
            Text(
                wt("exp_days"),
                style = inter(12.sp, color = NQ.gray),
            )
        },
    ) {
        if (list.isEmpty()) {
            Text(
                wt("exp_none"),
                style = inter(13.sp, color = NQ.gray),
            )
        } else {
            Column {
                for (e in list) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (e.expired) NQ.softRed else NQ.white)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Empty warehouse or lot parts are left out together with their " · "
                        // separator. For example, name "Milk", warehouse "" and lot "A1" give
                        // "Milk · <lot_no> A1".
                        val label = e.name +
                            (if (e.warehouse.isEmpty()) "" else " · ${e.warehouse}") +
                            (if (e.lotNo.isEmpty()) "" else " · ${wt("lot_no")} ${e.lotNo}")
                        // weight(1f) gives the label whatever width the fixed 200, 170 and 140 dp
                        // columns leave.
                        Text(label, Modifier.weight(1f), style = inter(13.sp, FontWeight.Medium, NQ.black))
                        Text(
                            "${SF.q(e.qty)} ${e.unit} · ${sm(e.cost)}",
                            Modifier.width(200.dp),
                            style = inter(13.sp, color = NQ.text2),
                            textAlign = TextAlign.End,
                        )
                        Text(
                            (if (e.expired) wt("exp_expired") else wt("exp_until")) + " " +
                                SF.dmy(e.expires),
                            Modifier.width(170.dp),
                            style = inter(
                                13.sp,
                                if (e.expired) FontWeight.SemiBold else FontWeight.Normal,
                                if (e.expired) NQ.red else STone.warn,
                            ),
                        )
                        // This fixed-width box is always laid out, even when it stays empty, so
                        // the columns line up across expired and unexpired rows.
                        Box(Modifier.width(140.dp), contentAlignment = Alignment.CenterEnd) {
                            // Only expired rows can be written off. The chosen entry is passed to
                            // the caller.
                            if (e.expired) {
                                DButton(wt("exp_writeoff"), Icons.Outlined.Delete, onClick = { onWriteOff(e) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Draws the PIN card body as a composable lambda over ColumnScope, driven by three shared
 * MutableStates: pinSet (null while loading), pin (the typed text) and pinBusy. The first row
 * shows the current status from pinSet, and the second row edits pin. Pressing Enter and the save
 * button both hand the same states to savePinTapped, while the clear button calls savePin with an
 * empty string, so whatever those helpers write back into the states redraws this card.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/*
 * PIN kartının məzmunu: status sətri (null = yüklənir) və
 * PIN daxiletmə / saxla / təmizlə düymələri.
 */
internal class HallMapHallMapScreenClosure3x2x2x1x4(
    private val pinSet: MutableState<Boolean?>,
    private val bid: Int,
    private val scope: CoroutineScope,
    private val pin: MutableState<String>,
    private val pinBusy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (androidx.compose.foundation.layout.ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: androidx.compose.foundation.layout.ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The locked icon and statusDone tint appear only when pinSet is exactly true; both
            // false and null (still loading) show the open lock in amber.
            Icon(if (pinSet.value == true) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                null, Modifier.size(16.dp),
                tint = if (pinSet.value == true) statusDone else NQ.amberText)
            Text(when (pinSet.value) {
                // The when keeps null separate from false, so loading shows an ellipsis rather
                // than wrongly reporting "not set".
                null -> "…"; true -> wt("techpin_is_set"); else -> wt("techpin_not_set")
            }, style = inter(13.sp, FontWeight.SemiBold,
                if (pinSet.value == true) statusDone else NQ.amberText))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Filtering comes before truncation, so pasting "12a34567890" keeps "12345678".
            DInput(value = pin.value,
                // yalnız rəqəmlər, ən çox 8
                onValueChange = { v -> pin.value = v.filter { it.isDigit() }.take(8) },
                modifier = Modifier.width(200.dp),
                placeholder = wt("techpin_placeholder"),
                singleLine = true, onSubmit = { savePinTapped(pin, bid, scope, pinBusy, pinSet) })
            DButton(wt("techpin_save"), kind = BtnKind.Primary, loading = pinBusy.value,
                onClick = { savePinTapped(pin, bid, scope, pinBusy, pinSet) })
            // The button is disabled while a save is running and while pinSet is null or false. It
            // passes "" instead of the typed pin.
            DButton(wt("techpin_clear"), enabled = !pinBusy.value && pinSet.value == true,
                onClick = { savePin(bid, scope, pinBusy, pin, pinSet, "") })
        }
    }
}

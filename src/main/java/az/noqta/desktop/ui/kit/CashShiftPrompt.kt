/*
 * Lets the user open a cash shift for a branch: a warning banner shows while the branch's shift is
 * closed, and its button opens a dialog that takes an opening float. The dialog normalises the
 * typed amount, passes it to the caller-supplied suspend `open`, and increments the shared
 * `CashShiftSignal.opened` counter when that returns null. The banner reads that counter as an
 * effect key, so any successful open re-runs its status check. A non-null string from `open` is
 * shown as the dialog's error.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import kotlinx.coroutines.launch

/** "Növbəni aç" dialoqu üçün xırda pul (float) sürətli təyinləri. */
private val FLOAT_CHIPS = listOf(0, 20, 50, 100)

/**
 * Növbəni açma dialoqu: başlıq + ipucu + xırda pul xanası + 0/20/50/100 chip-ləri + açma düyməsi.
 * [open] null qaytaranda növbə açılmış sayılır və [CashShiftSignal] artırılır, əks halda
 * qaytarılan mətn xəta kimi göstərilir.
 */
@Composable
fun CashShiftOpenDialog(
    title: String = tr("cash_need_title"),
    hint: String = tr("cash_need_hint"),
    button: String = tr("cash_need_btn"),
    open: suspend (openingFloat: String) -> String?,
    onOpened: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Launching from this scope lets `open` suspend without blocking composition; the coroutine
    // belongs to this dialog's composition.
    val scope = rememberCoroutineScope()
    // Raw text from the field or a chip; normalised only when submitted.
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Submits the amount; passed to DSheet as its confirm action.
    fun go() {
        // Repeated presses while a request is running are ignored. On success `busy` stays true,
        // so the dialog stays locked until `onOpened` closes it.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Normalises before sending: "12." becomes "12", while "" and "..." both become "0".
            val s = amount.trim().trimEnd('.').ifBlank { "0" } // boş = 0 float
            val msg = open(s)
            if (msg == null) {
                // Bumps the shared counter so every banner keyed on it checks the shift status
                // again.
                CashShiftSignal.opened++
                onOpened()
            } else {
                error = msg
                // Only the failure path unlocks the form, so the user can edit the amount and
                // retry.
                busy = false
            }
        }
    }

    DSheet(
        title, onDismiss, ::go, button, width = 460.dp, busy = busy, error = error,
    ) {
        // Amber ipucu.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(NQ.softAmber)
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Outlined.Info, null, modifier = Modifier.padding(top = 1.dp).size(18.dp),
                tint = NQ.amberText,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = hint, style = inter(13.5.sp, color = NQ.amberText),
            )
        }
        // The filter runs before the length cap: typing "1,5a" leaves "1.5", and anything beyond
        // 10 kept characters is dropped. Editing clears any earlier error.
        DField(
            tr("cash_amount"),
            amount,
            onValueChange = {
                // Yalnız rəqəm və nöqtə; vergül nöqtəyə çevrilir.
                amount = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.replace(',', '.').take(10)
                error = null
            },
            placeholder = "0",
            numeric = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip shows as selected when the parsed amount equals its value; the 0 chip is also
            // selected while the field is blank, because a blank field is sent as "0".
            FLOAT_CHIPS.forEach { v ->
                val sel = (amount.num() == v.toDouble()) || (v == 0 && amount.isBlank())
                // Choosing a chip replaces the text with the bare number, for example "50" without
                // the ₼ sign.
                FloatChip("$v ₼", sel) { amount = v.toString(); error = null }
            }
        }
    }
}

/**
 * Preset amount button: the selected state takes priority over hover for the background colour,
 * and the same interaction source drives both hover tracking and clicks.
 */
@Composable
private fun FloatChip(text: String, on: Boolean, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .height(h)
            .widthIn(min = 64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // The selected colour wins even while the pointer hovers over the chip.
                    on -> NQ.tealDark
                    hover -> NQ.border
                    else -> NQ.grayLight
                },
            )
            .hoverable(src)
            .clickable(src, null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, style = inter(
                13.sp, if (on) FontWeight.SemiBold else FontWeight.Medium,
                if (on) NQ.onAccent else NQ.text2,
            ), maxLines = 1,
        )
    }
}

/**
 * Filialda növbə açıq olmayanda göstərilən xəbərdarlıq zolağı.
 * Zolaqdakı düymə növbə açma dialoqunu ([CashShiftOpenDialog]) açır.
 */
@Composable
fun CashShiftBanner(
    branchId: Int?,
    current: suspend (Int?) -> Boolean?,
    open: suspend (branchId: Int?, openingFloat: String) -> String?,
    modifier: Modifier = Modifier,
) {
    // Filial bilinməyəndə heç nə göstərilmir.
    if (branchId == null) return
    // Keyed on `branchId`, so switching branch resets the flag to false until the new check
    // finishes; the banner stays hidden until then.
    var isClosed by remember(branchId) { mutableStateOf(false) }
    // Whether the open-shift dialog is currently showing.
    var asking by remember { mutableStateOf(false) }
    // Reading the counter here makes it a key of the effect below.
    val opened = CashShiftSignal.opened

    // Növbə açılanda (CashShiftSignal.opened artanda) vəziyyət yenidən yoxlanır.
    LaunchedEffect(branchId, opened) {
        // Only an explicit false counts as closed; true or a null result leaves the banner hidden.
        isClosed = current(branchId) == false
    }

    // The banner is shown only when the check has reported a closed shift.
    if (isClosed) {
        Column(modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(NQ.softAmber)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Info, null, modifier = Modifier.size(18.dp), tint = NQ.amberText)
                Spacer(Modifier.width(10.dp))
                Text(
                    tr("cash_banner"),
                    style = inter(13.5.sp, FontWeight.SemiBold, NQ.amberText),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                // The button does not call `open` itself; it only shows the dialog.
                DButton(tr("cash_banner_btn"), Icons.Outlined.LockOpen, BtnKind.Primary, onClick = { asking = true })
            }
            HorizontalDivider(color = NQ.border)
        }
    }

    // The dialog is composed outside the `isClosed` block, so it keeps showing even if the banner
    // disappears.
    if (asking) {
        // The branch id is bound into `open`, so the dialog only supplies the amount. `onOpened`
        // hides the banner at once instead of waiting for the counter-triggered check.
        CashShiftOpenDialog(
            hint = tr("cash_banner_hint"),
            button = tr("cash_banner_btn"),
            open = { amount -> open(branchId, amount) },
            onOpened = {
                asking = false
                isClosed = false
                Toast.show(tr("cash_opened"))
            },
            onDismiss = { asking = false },
        )
    }
}

/*
 * Provides the staff UI for removing an order: two OrderDto predicates gate when removal is
 * offered, a red outlined button opens the flow, and two dialogs send a void or a delete request
 * through StaffNet.repository. canOfferDelete treats a null or empty pay_parts list alike. Each
 * dialog keeps its own busy, error, askPin and pin state. Its send() first posts without a PIN; an
 * error whose code is "need_approval" reveals a PinField, and the next send carries the 4-digit
 * PIN as approvePin.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.VOID_REASONS
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.PinField
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.launch

/**
 * Silmə alətləri: sifarişin silinməsi və tam ləğvi. Hər ikisi menecer PIN-i tələb edə bilər
 * (server need_approval qaytaranda PIN sahəsi açılır).
 */

/** Sifarişin silinməsi təklif olunsunmu: hesablaşılmayıb, ödəniş hissəsi yoxdur və ödənişsiz bağlamaq olar. */
fun OrderDto.canOfferDelete(): Boolean =
    !settled && (pay_parts?.isEmpty() != false) && unpaidCloseOk

/** Çek silinə bilərmi: ləğv edilməyib və ya ödənilib, ya da ödənişsiz bağlamaq olar. */
fun OrderDto.canDeleteBill(): Boolean =
    !isVoid && (payment_status == "paid" || unpaidCloseOk)

/**
 * Sifarişi ləğv et düyməsi: qırmızı çərçivəli, üzərinə gələndə fonu dəyişir.
 */
@Composable
fun OrderDeleteButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
) {
    // One interaction source is shared by hoverable and clickable, so the hover state read here is
    // the same one the click target reports.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(10.dp)
    val tint = if (enabled) NQ.red else NQ.faint
    // Clip comes before background so the fill follows the rounded shape. Indication is null, so
    // the hover background is the only pointer feedback. The border alpha drops from 0.6 to 0.25
    // when disabled.
    Row(
        modifier = modifier.fillMaxWidth().height(height)
            .clip(shape)
            .background(if (hovered && enabled) NQ.softRed else NQ.white)
            .border(1.dp, NQ.red.copy(alpha = if (enabled) 0.6f else 0.25f), shape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .padding(horizontal = 14.dp).testTag("order-delete"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        Icon(Icons.Outlined.Block, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text(
            wt("order_void_title"),
            style = inter(14.sp, FontWeight.SemiBold, tint),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Sifarişi tam ləğv et: səbəb seçilir, qeyd yazıla bilər, lazım olsa menecer PIN-i
 * (need_approval → PIN sahəsi). [lastLine] olduqda yalnız başlıq və mətn fərqlənir;
 * əməliyyat yenə ləğvdir.
 */
@Composable
fun OrderVoidDialog(order: OrderDto, lastLine: Boolean = false, onDone: () -> Unit, onDismiss: () -> Unit) {
    // This scope is tied to the dialog's composition, so a request still running when the dialog
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // The reason is kept as a MutableState holder rather than only a delegate, so it can be passed
    // to OrderDeleteOrderVoidDialogClosure3x1 and still be the value that send and confirmEnabled
    // read.
    val reasonState = remember { mutableStateOf("") }
    var reason by reasonState
    var note by remember { mutableStateOf("") }
    var askPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The guard matters because the confirm button, the PinField change handler and its onDone can
    // all call send. Busy stops a second request, and a PIN shorter than 4 digits is rejected once
    // the PIN is required.
    fun send() {
        if (busy || reason.isEmpty() || (askPin && pin.length != 4)) return
        busy = true
        error = null
        scope.launch {
            // approvePin stays null until the server has asked for approval once.
            when (val r = StaffNet.repository.orderVoid(
                order.id, reason, note.trim(),
                approvePin = if (askPin) pin else null,
            )) {
                is ApiResult.Success -> { Toast.show(wt("order_void_done")); onDone() }
                is ApiResult.Error -> {
                    error = r.message
                    // On "need_approval" the PIN field opens and is cleared, so a rejected PIN is
                    // not resent. Any other error only shows its message.
                    if (r.code == "need_approval") { askPin = true; pin = "" }
                }
            }
            // Busy is reset after both outcomes, including after onDone on success.
            busy = false
        }
    }

    // A null or blank name falls back to the id, so "  " on order 42 shows "#42".
    val name = order.name?.trim()?.takeIf { it.isNotEmpty() } ?: "#${order.id}"
    // Dismissal is ignored while a request runs. confirmEnabled repeats the send guard so the
    // button state matches what send would accept.
    SDialog(
        title = tr(if (lastLine) "order_delete_last_title" else "order_void_title"),
        onDismiss = { if (!busy) onDismiss() },
        confirmLabel = wt("order_void_title"),
        onConfirm = ::send,
        confirmEnabled = !busy && reason.isNotEmpty() && (!askPin || pin.length == 4),
        busy = busy,
        danger = true,
        maxWidth = 480.dp,
        error = error,
    ) {
        // When lastLine is set, the last-line text is put before the name and total, joined by one
        // space.
        Text(
            (if (lastLine) tr("order_delete_last_text") + " " else "") + "$name · ${formatAzn(order.total)}",
            style = inter(14.sp, color = NQ.text2),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = { OrderDeleteOrderVoidDialogClosure3x1(reasonState)(this) },
        )
        // The selected reason is looked up by the first element of each VOID_REASONS pair. Its
        // second element is shown, and nothing appears while the reason is empty or unmatched.
        VOID_REASONS.firstOrNull { it.first == reason }?.let {
            Text(wt(it.second), style = inter(13.sp, color = NQ.gray))
        }
        // The note is cut to 200 characters as it is typed, and it is trimmed only when sent.
        DInput(note, { note = it.take(200) }, Modifier.fillMaxWidth(), wt("order_void_note"))
        if (askPin) {
            // Typing the fourth digit submits at once, and because send sets busy, a following
            // onDone does not send again.
            PinField(pin, { pin = it; if (it.length == 4) send() }, onDone = ::send)
        }
    }
}

/**
 * Sifarişi tam sil. [lastLine] olduqda başlıq, mətn və düymə yazısı fərqlənir;
 * server need_approval qaytararsa menecer PIN-i soruşulur.
 */
@Composable
fun OrderDeleteDialog(order: OrderDto, lastLine: Boolean = false, onDeleted: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var askPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // No reason is needed here, so only busy and PIN length can block a delete.
    fun send() {
        if (busy || (askPin && pin.length != 4)) return
        busy = true
        error = null
        scope.launch {
            when (val r = StaffNet.repository.orderDelete(order.id, approvePin = if (askPin) pin else null)) {
                is ApiResult.Success -> { Toast.show(tr("order_deleted")); onDeleted() }
                is ApiResult.Error -> {
                    error = r.message
                    // This follows the same approval path as the void dialog: the PIN is cleared
                    // and the field is opened for the retry.
                    if (r.code == "need_approval") { askPin = true; pin = "" }
                }
            }
            // Busy is reset after both outcomes, so a failed attempt can be retried.
            busy = false
        }
    }

    val name = order.name?.trim()?.takeIf { it.isNotEmpty() } ?: "#${order.id}"
    // Unlike the void dialog, the confirm label also changes with lastLine.
    SDialog(
        title = tr(if (lastLine) "order_delete_last_title" else "confirm_delete_order_title"),
        onDismiss = { if (!busy) onDismiss() },
        confirmLabel = tr(if (lastLine) "order_delete_btn" else "delete"),
        onConfirm = ::send,
        confirmEnabled = !busy && (!askPin || pin.length == 4),
        busy = busy,
        danger = true,
        maxWidth = 440.dp,
        error = error,
    ) {
        // With lastLine, only the fixed text is shown. Otherwise the name and the formatted total
        // are passed as arguments to the message.
        Text(
            if (lastLine) tr("order_delete_last_text") else tr("order_delete_text", name, formatAzn(order.total)),
            style = inter(14.sp, color = NQ.text2),
        )
        if (askPin) {
            // This uses the same auto-submit on the fourth digit as the void dialog, with the busy
            // guard in send stopping duplicate requests.
            PinField(pin, { pin = it; if (it.length == 4) send() }, onDone = ::send)
        }
    }
}

/*
 * Lets a POS operator log a guest visit at the current branch. GuestVisitScreen keeps the form's
 * fields as remembered MutableStates and hands them to the scroll content, and submitGuestVisit
 * posts them to the panel API in a coroutine. On success the form is cleared, the response is
 * stored in last and a toast is shown. On failure the fields are kept and error is set.
 * WalletButton is a dark, rounded, clickable row showing an icon and a label.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun GuestVisitScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // Each field is remembered so it survives recomposition. The same MutableState objects are
    // shared with the scroll content and submitGuestVisit, so edits made there are seen when the
    // visit is submitted.
    val phone = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val points = remember { mutableStateOf("") }
    val stamp = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the most recent successful response and stays null until the first success.
    val last = remember { mutableStateOf<JsonObject?>(null) }

    DPage(title = wt("guest_log_visit_btn")) {
        DScroll(
            content = PosGuestGuestVisitScreenClosure1x1(
                scope, bid, phone, name, amount, points, busy, error, stamp, last
            )
        )
    }
}

internal fun submitGuestVisit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    error: MutableState<String?>,
    bid: Int,
    name: MutableState<String>,
    amount: MutableState<String>,
    points: MutableState<String>,
    stamp: MutableState<Boolean>,
    last: MutableState<JsonObject?>,
) {
    // Does nothing while a request is in flight or the raw phone input is under 9 characters. For
    // example, "50123456" has 8 characters and is ignored.
    if (busy.value || phone.value.length < 9) return
    // Set synchronously before launch, so a second click arriving before the coroutine runs is
    // already blocked.
    busy.value = true
    error.value = null
    scope.launch {
        // Blank fields are sent as null; numeric input is normalized with fmt2.
        val fmtAmount = amount.value.ifBlank { null }?.let {
            // If num cannot parse the text, the raw input is sent unchanged instead of being
            // dropped.
            num(it)?.let { v -> fmt2(v) } ?: it
        }
        val fmtPoints = points.value.ifBlank { null }?.let {
            num(it)?.let { v -> fmt2(v) } ?: it
        }
        // The phone is sent through AzPhone.format, and add_stamp is "1" only when ticked,
        // otherwise null.
        val r = Api.post(
            "panel/guest-log-visit",
            mapOf(
                "branch_id" to bid,
                "phone" to AzPhone.format(phone.value),
                "name" to name.value,
                "amount" to fmtAmount,
                "add_points" to fmtPoints,
                "add_stamp" to if (stamp.value) "1" else null,
            )
        )
        // Cleared before branching, so the form unlocks after both success and error.
        busy.value = false
        // On Err, the server's message is shown unless it is blank, in which case the localized
        // fallback is shown. The inputs are left intact so the operator can retry.
        when (r) {
            is ApiResult.Ok -> {
                val res = r.result.obj()
                last.value = res
                phone.value = ""; name.value = ""; amount.value = ""
                points.value = ""; stamp.value = false
                // Comparing with true treats a missing or null reward_earned as no reward.
                Toast.show(if (res.b("reward_earned") == true) wt("guest_reward_earned") else wt("guest_logged"))
            }
            is ApiResult.Err ->
                error.value = if (r.message.isNotBlank()) r.message else wt("guest_log_failed")
        }
    }
}

@Composable
internal fun WalletButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    text: String,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the click feedback follow
    // the rounded corners. Padding comes after clickable, so the padded area is also clickable.
    Row(
        modifier = Modifier
            .height(h)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF111111))
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The content description is null because the label text beside the icon already names the
        // action.
        Icon(icon, null, Modifier.size(16.dp), Color.White)
        Text(text, style = inter(13.sp, FontWeight.SemiBold, Color.White))
    }
}

package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Lock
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.launch

// PIN screen: draws the title bar, the PIN prompt, the input field, the error text and the keypad.
@Composable
private fun PinGate(branchId: Int, onUnlocked: () -> Unit) {
    // This scope is tied to the composition, so a pending verification is cancelled if the gate
    // leaves the screen.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    fun submit() {
        // Guards against empty input and double submission. The Enter key in the field and the OK
        // key both route here, so a second press while a check is running is ignored.
        if (pin.isBlank() || busy) return
        busy = true; error = null
        scope.launch {
            // Any exception from the verification call counts as a wrong PIN, so a failed request
            // shows the same invalid-PIN message. Surrounding whitespace is trimmed before
            // checking.
            val ok = runCatching { AuthRepository.verifyManagerPin(branchId, pin.trim()) }.getOrDefault(false)
            // Busy is cleared before branching, so the keypad is enabled again after a failed
            // attempt.
            busy = false
            // A rejected PIN is wiped so the next attempt starts from an empty field, and the
            // error stays until the user types or presses back.
            if (ok) onUnlocked() else { error = tr("err_pin_invalid"); pin = "" }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(NQ.bg), verticalArrangement = Arrangement.Top) {
        StaffTopBar(tr("tech_title"))
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.width(320.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(56.dp).background(NQ.teal50, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Lock, null, tint = NQ.tealDark) }
                Text(
                    tr("tech_pin_prompt"),
                    style = inter(16.sp, FontWeight.SemiBold, NQ.black),
                    textAlign = TextAlign.Center,
                )
                // Any edit clears the previous error message.
                DInput(
                    value = pin, onValueChange = { pin = it; error = null },
                    password = true,
                    modifier = Modifier.fillMaxWidth(),
                    onSubmit = ::submit,
                )
                error?.let { Text(it, style = inter(13.sp, color = NQ.red), textAlign = TextAlign.Center) }

                // Numeric keypad.
                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "back", "0", "OK")
                // The 12 keys form four rows of three, and the last row is back, 0 and OK.
                keys.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { k ->
                            val ok = k == "OK"
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .background(if (ok) NQ.orange else NQ.white)
                                    .border(1.dp, if (ok) NQ.orange else NQ.border, CircleShape)
                                    .clickable(enabled = !busy) {
                                        // Key presses are ignored while busy, because the
                                        // clickable is disabled during verification.
                                        when (k) {
                                            "back" -> { error = null; pin = pin.dropLast(1) }
                                            "OK" -> submit()
                                            else -> pin += k
                                        }
                                    }
                                    .pointerHoverIcon(PointerIcon.Hand),
                                contentAlignment = Alignment.Center,
                            ) {
                                when {
                                    // Only the back key draws an icon, with a translated content
                                    // description. Every other key draws its own label.
                                    k == "back" -> Icon(Icons.AutoMirrored.Outlined.Backspace, tr("back"), tint = NQ.text2)
                                    else -> Text(
                                        k,
                                        style = inter(if (ok) 16.sp else 24.sp, FontWeight.SemiBold,
                                            if (ok) NQ.onAccent else NQ.black),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

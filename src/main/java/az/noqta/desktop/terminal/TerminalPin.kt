package az.noqta.desktop.terminal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.KeyBurst
import az.noqta.desktop.core.PinCardInput
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.pin.PadKey
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.atMs
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberRemoteImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The venue terminal's PIN screen: a staff member signs in by PIN ([TerminalDevice.pinLogin]) or by
 * card on a keyboard-wedge reader ([TerminalDevice.cardLogin]). It re-reads the terminal's info every
 * minute and on a tap of the logo; a revoked terminal is wiped there and setup shows again.
 */
@Composable
fun TerminalPinScreen(conf: TermConf) {
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var online by remember { mutableStateOf(true) }
    var refresh by remember { mutableStateOf(0) }

    LaunchedEffect(refresh) {
        while (true) {
            online = TerminalDevice.refreshInfo() != InfoState.OFFLINE
            delay(60_000)
        }
    }

    fun login(code: String, card: Boolean) {
        if (busy || code.isEmpty()) return
        busy = true; error = null; info = null
        scope.launch {
            error = if (card) TerminalDevice.cardLogin(code) else TerminalDevice.pinLogin(code)
            pin = ""; busy = false
        }
    }

    fun press(key: String) {
        if (busy) return
        if (key == "back") { pin = pin.dropLast(1); return }
        error = null
        if (pin.length < 8) pin += key
    }

    // A keyboard-wedge card reader types its code as a fast burst; typed digits go to the PIN.
    val focus = remember { FocusRequester() }
    val input = remember { PinCardInput() }
    var holdTick by remember { mutableStateOf(0) }
    fun handle(out: PinCardInput.Out) {
        when (out) {
            is PinCardInput.Out.Digits -> { out.digits.forEach { press(it.toString()) }; if (out.thenEnter) login(pin, false) }
            is PinCardInput.Out.Card -> { pin = ""; login(out.code, true) }
            PinCardInput.Out.None -> Unit
        }
    }
    LaunchedEffect(holdTick) {
        if (holdTick == 0) return@LaunchedEffect
        delay(135L)
        handle(input.tick(System.currentTimeMillis()))
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    BoxWithConstraints(
        Modifier.fillMaxSize().focusRequester(focus).focusable().onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            val ch = e.utf16CodePoint.toChar()
            when {
                e.key == Key.Enter || e.key == Key.NumPadEnter -> { handle(input.enter(e.atMs())); true }
                e.key == Key.Backspace -> { handle(input.flush()); press("back"); true }
                KeyBurst.cardChar(ch) -> { handle(input.key(ch, e.atMs())); holdTick++; true }
                else -> false
            }
        },
    ) {
        TerminalPinContent(
            conf = conf,
            logo = rememberRemoteImage(conf.logo.ifBlank { null }),
            lockedUntil = "",
            error = error ?: if (conf.pinLocked) tr("desk_term_pin_locked") else null,
            info = info,
            narrow = maxWidth < 760.dp,
            online = online,
            clockMismatch = false,
            onBegin = { login(pin, false) },
            onLogo = { refresh++ },
            onForgot = { info = tr("desk_term_forgot", TerminalDevice.prettyPhone(conf.supportPhone)) },
            onBack = { press("back") },
            pin = pin,
            busy = busy,
            onDigit = ::press,
        )
    }
}

/**
 * The PIN screen's face: the venue (logo, branch, terminal name and zone, online state) beside
 * the PIN pad. [lockedUntil] names when a locked PIN entry opens again; [onBegin] signs in with
 * the PIN, [onBack] is the pad's backspace, [onLogo] a tap on the logo.
 */
@Composable
fun TerminalPinContent(
    conf: TermConf,
    logo: ImageBitmap?,
    lockedUntil: String,
    error: String?,
    info: String?,
    narrow: Boolean,
    online: Boolean,
    clockMismatch: Boolean,
    onBegin: () -> Unit,
    onLogo: () -> Unit,
    onForgot: () -> Unit,
    onBack: () -> Unit,
    pin: String = "",
    busy: Boolean = false,
    onDigit: (String) -> Unit = {},
) {
    val venue: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val mark = Modifier.size(if (narrow) 64.dp else 96.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onLogo)
            if (logo != null) Image(logo, null, mark)
            else Box(mark.background(Color.White.copy(alpha = 0.12f)), Alignment.Center) {
                Icon(Icons.Outlined.Storefront, null, Modifier.size(44.dp), tint = Color.White)
            }
            Text(conf.branchTitle, style = inter(22.sp, FontWeight.Bold, Color.White), textAlign = TextAlign.Center)
            Text(listOf(conf.name, conf.zone).filter { it.isNotBlank() }.joinToString(" · "), style = inter(14.sp, color = Color.White.copy(alpha = 0.75f)))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) TermColors.Dot else NQ.red))
                Text(tr(if (online) "desk_term_online" else "desk_term_offline"), style = inter(12.5.sp, color = Color.White.copy(alpha = 0.75f)))
            }
        }
    }
    val pad: @Composable () -> Unit = {
        Column(
            Modifier.widthIn(max = 380.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(NQ.white).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(tr("pin_title"), style = inter(20.sp, FontWeight.Bold, NQ.black))
            if (clockMismatch) DNotice(tr("desk_term_clock_mismatch"))
            if (lockedUntil.isNotBlank()) DNotice(tr("desk_term_pin_locked_until", lockedUntil), false)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                repeat(maxOf(4, pin.length)) { i ->
                    Box(Modifier.size(14.dp).clip(CircleShape).background(if (i < pin.length) NQ.tealDark else NQ.border))
                }
            }
            error?.let { Text(it, textAlign = TextAlign.Center, style = inter(14.sp, color = NQ.red)) }
            info?.let { Text(it, textAlign = TextAlign.Center, style = inter(13.sp, color = NQ.text2)) }
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "back")).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { key ->
                        PadKey(key, height = 64.dp, modifier = Modifier.weight(1f)) { if (key == "back") onBack() else onDigit(key) }
                    }
                }
            }
            DButton(tr("desk_term_begin"), kind = BtnKind.Primary, enabled = pin.isNotEmpty(), loading = busy, modifier = Modifier.fillMaxWidth(), onClick = onBegin)
            DButton(tr("desk_term_forgot_pin"), kind = BtnKind.Ghost, onClick = onForgot)
        }
    }
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(TermColors.Navy, TermColors.NavyEnd))), Alignment.Center) {
        if (narrow) Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) { venue(); pad() }
        else Row(Modifier.padding(32.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(64.dp)) { venue(); pad() }
    }
}

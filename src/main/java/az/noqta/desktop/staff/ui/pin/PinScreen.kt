/*
 * Shows a four-digit PIN pad that either signs a seller in through mapi/pin-login or records a
 * clock-in/out through pinClock, depending on the mode toggle. All input, whether on-screen keys,
 * typed digits or a keyboard-emulating card reader, funnels into press or submit. These share the
 * remembered pin, error, done, busy and clockMode state. Raw key events go through PinCardInput:
 * Enter, Backspace and a delayed tick settle the keys it holds into digits or a card code.
 * pinClock stands alone and turns the timeclock reply into a display message or an error,
 * optionally under another token.
 */
package az.noqta.desktop.staff.ui.pin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.KeyBurst
import az.noqta.desktop.core.PinCardInput
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.TerminalStore
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.atMs
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 4-digit seller PIN pad. Two modes: sign in to staff, or clock in/out. */
@Composable
fun PinScreen(session: Session) {
    val scope = rememberCoroutineScope()
    // Holds zero to four digit characters. It is cleared after every failed attempt and every
    // clock attempt, but left as is when sign-in succeeds.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set before each request is launched and reset at the end of its coroutine. While it is true,
    // press and card handling drop all input, so a second request cannot start in parallel.
    var busy by remember { mutableStateOf(false) }
    var clockMode by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<String?>(null) }

    // pinClock puts a message in the first slot on success and an error in the second on failure,
    // so only one of done and error ends up set. The pin is cleared either way so the pad is ready
    // for the next person.
    fun clock(code: String) {
        busy = true
        scope.launch {
            val (ok, err) = pinClock(code)
            done = ok
            error = err
            pin = ""
            busy = false
        }
    }

    // The same endpoint takes either a "pin" or a "card" field. A reply that parses to no identity
    // is treated like an error: the pin is cleared and a message is shown.
    fun submit(code: String, card: Boolean = false) {
        busy = true
        scope.launch {
            val field = if (card) "card" else "pin"
            when (val r = Api.post("mapi/pin-login", mapOf(field to code))) {
                is ApiResult.Ok -> {
                    val s = AppState.parseIdentity(r.result, true)
                    if (s != null) {
                        // Seller modunun açıldığı terminali kalıcılaştır.
                        TerminalStore.saveVenue(session)
                        // The venue is saved for the current session before the new identity
                        // replaces the app state.
                        AppState.set(s.copy(paired = true))
                    } else { error = tr("login_unexpected_response"); pin = "" }
                }
                is ApiResult.Err -> { error = r.message; pin = "" }
            }
            busy = false
        }
    }

    // Backspace is accepted at any length but not while busy, and on an empty pin it leaves ""
    // unchanged. Typing the fourth digit fires the request at once: "123" plus "4" gives "1234",
    // which goes to clock or submit by mode.
    fun press(key: String) {
        if (busy) return
        if (key == "back") { pin = pin.dropLast(1); return }
        // After a successful sign-in the pin stays full, so further digits are dropped here until
        // something clears it.
        if (pin.length >= 4) return
        // Old messages are cleared only when a digit is actually added, not on backspace.
        error = null; done = null
        pin += key
        if (pin.length == 4) {
            if (clockMode) clock(pin)
            else submit(pin)
        }
    }

    /* Keyboard input: typed digits plus any USB card reader that emulates the keyboard and
       types the card code followed by Enter. [PinCardInput] classifies each keystroke. */
    val focus = remember { FocusRequester() }
    // Remembered so the keystrokes it buffers survive recomposition.
    val input = remember { PinCardInput() }
    // Bumped on every card-like key. Each change restarts the LaunchedEffect keyed on it and
    // cancels the pending delay, so tick runs only once keys stop arriving.
    var holdTick by remember { mutableStateOf(0) }

    /* Route one classified burst through the pad: typed digits via [press], a card code
       to the sign-in path. */
    fun handle(out: PinCardInput.Out) {
        // Digits replay through press one by one. For "12345", the fourth digit starts a request
        // and sets busy, so the "5" is dropped.
        when (out) {
            is PinCardInput.Out.Digits -> out.digits.forEach { press(it.toString()) }
            is PinCardInput.Out.Card -> {
                // A card only signs in, so it is ignored while busy or in clock mode.
                if (!busy && !clockMode) {
                    // Resets the dots and messages. The card code is sent whole, whatever the pin
                    // length.
                    pin = ""; error = null; done = null
                    submit(out.code, card = true)
                }
            }
            PinCardInput.Out.None -> Unit
        }
    }

    /* After a card-like key, wait a short pause and let [PinCardInput] settle what it holds. */
    LaunchedEffect(holdTick) {
        // Skips the first composition, when no key has arrived yet.
        if (holdTick == 0) return@LaunchedEffect
        // If another card-like key comes within 135 ms, this wait is cancelled and starts over.
        delay(135L)
        handle(input.tick(System.currentTimeMillis()))
    }

    // Any failure of the focus request is swallowed so the screen still renders. Focus is what
    // lets onKeyEvent receive keys.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        Modifier.fillMaxSize().background(NQ.bg)
            .focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                val ch = e.utf16CodePoint.toChar()
                when {
                    // The event time lets PinCardInput judge whether the keys before Enter came
                    // fast enough to be a card burst.
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> {
                        handle(input.enter(e.atMs()))
                        true // consumed so it never reaches focused buttons
                    }
                    // Held keys are flushed before the backspace so it removes the last settled
                    // digit and not one still buffered.
                    e.key == Key.Backspace -> { handle(input.flush()); press("back"); true }
                    // Card-like characters are buffered rather than pressed directly, and the
                    // holdTick bump schedules the delayed settle.
                    KeyBurst.cardChar(ch) -> { handle(input.key(ch, e.atMs())); holdTick++; true }
                    else -> false // leave shortcuts/other keys alone
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Scale the keys with the window height instead of clipping the 4-row pad.
        BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) {
            // 11% of the available height, kept between 68 and 96 dp. For example, 700 dp gives 77
            // dp, 500 dp gives 68 dp and 1000 dp gives 96 dp.
            val keyH = (maxHeight * 0.11f).coerceIn(68.dp, 96.dp)
            // scroll when the 4-row pad can't fit (tiny windows); roomy windows show it whole
            val sScroll = rememberScrollState()
            // The width cap grows with the key height, so 77 dp keys allow about 447 dp.
            Column(
                Modifier.widthIn(max = keyH * 5.8f).fillMaxWidth().touchVScroll(sScroll).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(session.branchTitle, style = inter(15.sp, FontWeight.SemiBold, NQ.tealText))
                Text(tr("pin_title"), textAlign = TextAlign.Center, style = inter(24.sp, FontWeight.Bold, NQ.black))

                // Mode toggle
                Seg(listOf(false to tr("pin_mode_login"), true to tr("pin_mode_clock")), clockMode) { m ->
                    clockMode = m; pin = ""; error = null; done = null
                }

                // dots
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Dot i is filled when i < pin.length, so pin "12" fills the first two.
                    repeat(4) { i ->
                        Box(
                            Modifier.size(16.dp)
                                .clip(CircleShape)
                                .background(if (i < pin.length) NQ.tealDark else NQ.white)
                                .border(2.dp, NQ.tealDark, CircleShape),
                        )
                    }
                }

                // The minimum height reserves space so the pad does not shift when the spinner or
                // a message appears or disappears.
                Box(Modifier.heightIn(min = 24.dp), contentAlignment = Alignment.Center) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = NQ.tealDark, strokeWidth = 2.dp)
                    } else {
                        error?.let { Text(it, textAlign = TextAlign.Center, style = inter(14.sp, color = NQ.red)) }
                        // pinClock never returns both values, so at most one of these lines shows
                        // after a clock attempt.
                        done?.let { Text(it, textAlign = TextAlign.Center, style = inter(14.sp, FontWeight.SemiBold, NQ.green)) }
                    }
                }

                // The blank bottom-left key is an inert placeholder that keeps "0" centred under
                // "8"; "back" is drawn as an icon.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "back"))
                    .forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { key ->
                                PadKey(key, height = keyH, modifier = Modifier.weight(1f)) {
                                    press(key)
                                }
                            }
                        }
                    }

                Spacer(Modifier.height(8.dp))
                // Logging out is not gated by busy and can be pressed during a pending request.
                DButton(tr("pin_exit"), Icons.AutoMirrored.Outlined.Logout, BtnKind.Ghost) {
                    scope.launch { pinLogout() }
                }
            }
        }
    }
}

/**
 * Draws one pad key at the given height. An empty key gets no background, border, hover or click,
 * so it only takes up grid space. For other keys the shared interaction source drives the hover
 * colour, and indication is null, so no press ripple is drawn.
 */
@Composable
internal fun PadKey(key: String, height: Dp, modifier: Modifier, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (key.isEmpty()) Modifier
                else Modifier
                    .background(if (hover) NQ.grayLight else NQ.white)
                    .border(1.dp, NQ.border, RoundedCornerShape(16.dp))
                    .hoverable(src)
                    .clickable(interactionSource = src, indication = null, onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Label size follows the key height: a 77 dp key gets text of about 30 sp and an icon of
        // about 29 dp.
        when (key) {
            "" -> {}
            "back" -> Icon(Icons.AutoMirrored.Outlined.Backspace, tr("back"), Modifier.size(height * 0.38f), tint = NQ.text2)
            else -> Text(key, style = inter((height * 0.39f).value.sp, FontWeight.SemiBold, NQ.black))
        }
    }
}

/**
 * Clock-in / clock-out: post the PIN to panel/timeclock-pin and describe the server's
 * answer. Returns the message on success, or the error message on failure.
 */
/* When [asToken] is given, the request is sent with that token instead of the shared [Api] one. */
suspend fun pinClock(code: String, asToken: String? = null): Pair<String?, String?> =
    when (val r = if (asToken != null) Api.postAs(asToken, "panel/timeclock-pin", mapOf("pin" to code))
                  else Api.post("panel/timeclock-pin", mapOf("pin" to code))) {
        is ApiResult.Ok -> {
            // Each field falls back to a default when it is missing or not a primitive, so a
            // partial reply still yields a message.
            val d = r.result.asJsonObject
            val state = d["state"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val name = d["name"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val at = d["at"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val hours = d["hours"]?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
            val auto = d["auto_closed"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            // Any state other than "in" uses the clock-out text, but the hours suffix is added
            // only for exactly "out". Locale.US keeps the decimal point, so 7.5 hours is formatted
            // as "7.50". The result reads "<name> — <line>", with the auto-closed note appended
            // when that flag is true.
            val line = tr(if (state == "in") "pin_clock_in" else "pin_clock_out", at) +
                if (state == "out") " · " + tr("pin_clock_hours", "%.2f".format(Locale.US, hours)) else ""
            "$name — $line" + (if (auto) " · " + tr("pin_clock_auto") else "") to null
        }
        is ApiResult.Err -> null to r.message
    }

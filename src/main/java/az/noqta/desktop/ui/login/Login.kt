/*
 * Renders the desktop sign-in screen, a language switcher and a branch picker with Compose.
 * LoginScreen keeps the phone digits, password, OTP, loading flag and error in remembered state.
 * Its submit function posts these to mapi/login. On success it either stores the identity through
 * AppState or, for an account that AppAudience rejects, logs the fresh token out again. An OTP
 * field appears only after the server answers need_otp, and later submits send its value.
 * BranchPicker fetches mapi/branch-list, lists the branches, and passes a tapped one to
 * AppState.selectBranch before calling onBound.
 */
package az.noqta.desktop.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Storefront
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.DeviceIdentity
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPhoneField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.azPhoneFormat
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import az.noqta.desktop.ui.kit.touchVScroll
import kotlinx.coroutines.launch

// Desktop login: POST mapi/login → identity. White card on a teal gradient.

@Composable
fun LoginScreen() {
    val scope = rememberCoroutineScope()
    // Prefilled with the phone saved after the last successful, allowed sign-in, or empty. It
    // holds only the digits that azPhoneFormat turns into the phone string sent to the server.
    var digits by remember { mutableStateOf(Prefs.str("last_phone") ?: "") } // 9-digit body
    var password by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    // Stays false until the server replies need_otp. Nothing here sets it back, so the OTP field
    // stays on screen for every later attempt.
    var otpNeeded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Shared by the sign-in button and the IME send action of every field. The guard drops calls
    // with fewer than 9 digits, a blank password, or a request already in flight, so pressing
    // Enter repeatedly sends only one request.
    fun submit() {
        if (digits.length < 9 || password.isBlank() || loading) return
        loading = true; error = null
        scope.launch {
            when (val r = Api.post("mapi/login", mapOf(
                "phone" to azPhoneFormat(digits),
                "password" to password,
                "otp" to if (otpNeeded && otp.isNotBlank()) otp else null,
                "device_id" to DeviceIdentity.id,
                "device_name" to DeviceIdentity.name,
            ))) {
                is ApiResult.Err -> when {
                    r.code == "plan_device_limit" -> error = r.message
                    // On the first need_otp reply the otp is empty, so no error shows and the
                    // field appears. If the user then sends, say, 123456 and the server again
                    // answers need_otp, the server message is shown.
                    r.code == "need_otp" -> { error = if (otpNeeded && otp.isNotBlank()) r.message else null; otpNeeded = true }
                    else -> error = r.message
                }
                is ApiResult.Ok -> AppState.parseIdentity(r.result)?.let { id ->
                    Api.setToken(id.token)
                    if (!AppAudience.allows(id)) {
                        // Wrong desk app for this account — drop the fresh token, keep them signed out
                        Api.post("mapi/logout"); Api.setToken(null)
                        // The message key depends on which desk app this build is, not on the
                        // account.
                        error = tr(if (AppAudience.isBiznes()) "desk_wrong_app_biznes" else "desk_wrong_app_staff")
                    } else {
                        // Saved only on an allowed sign-in, so a rejected or failed attempt never
                        // replaces the prefilled phone.
                        Prefs.put("last_phone", digits)
                        AppState.set(id)
                    }
                } ?: run { error = tr("login_unexpected_response") }
            }
            // Runs after every branch of the when, error or success, so the button leaves its
            // loading state whenever Api.post returns.
            loading = false
        }
    }

    Box(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(listOf(NQ.teal, NQ.tealGradientEnd))
        ),
        contentAlignment = Alignment.Center,
    ) {
        // 420dp card, 18dp corners, 32dp padding
        Column(
            Modifier.width(420.dp)
                .clip(RoundedCornerShape(18.dp)).background(NQ.white).padding(32.dp)
                .touchVScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(
                painter = painterResource("icon-staff.png"),
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(13.dp)),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (AppAudience.isBiznes()) "Noqta Biznes" else "Noqta Staff",
                    style = inter(22.sp, FontWeight.Bold, NQ.black),
                )
                Text(tr("login_subtitle"), style = inter(13.5.sp, color = NQ.gray))
            }
            DPhoneField(
                label = tr("login_phone_label"), digits = digits, onDigitsChange = { digits = it },
                imeSend = ::submit,
            )
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(tr("login_password_label"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
                DInput(password, { password = it }, secure = true, modifier = Modifier.fillMaxWidth(), imeSend = ::submit)
            }
            if (otpNeeded) {
                Text(tr("login_otp_hint"), style = inter(12.5.sp, color = NQ.text2))
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(tr("login_otp_label"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
                    // Keeps only digits, and at most 8 of them. A pasted "12 34-56" becomes
                    // "123456".
                    DInput(otp, { otp = it.filter { c -> c.isDigit() }.take(8) },
                        placeholder = "000000", modifier = Modifier.fillMaxWidth(), imeSend = ::submit)
                }
            }
            // Shows the latest error. Submit clears it at the start of each request, and a first
            // need_otp reply leaves it null.
            error?.let { DNotice(it) }
            DButton(
                tr("login_sign_in"), kind = BtnKind.Primary,
                enabled = digits.length == 9 && password.isNotBlank(),
                loading = loading, modifier = Modifier.fillMaxWidth(),
                onClick = { submit() },
            )
            // Language switcher
            LangRow(Modifier.align(Alignment.CenterHorizontally))
            Text(
                "v1.0.15", style = inter(11.sp, color = NQ.faint),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/** Language pill row; tapping a pill switches I18n to that language. */
@Composable
fun LangRow(modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The pill matching I18n.lang is drawn bold in dark teal on a light teal background. The
        // others are medium gray on white.
        I18n.langs.forEach { l ->
            val on = I18n.lang == l
            Text(
                l.uppercase(),
                Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (on) NQ.teal50 else NQ.white)
                    .clickable { I18n.setLanguage(l) }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = inter(12.sp, if (on) FontWeight.Bold else FontWeight.Medium,
                    if (on) NQ.tealDark else NQ.gray),
            )
        }
    }
}

// ── branch picker ────────────────────────────────────────────────────────────

@Composable
fun BranchPicker(onPicked: () -> Unit = {}, onBound: () -> Unit = onPicked) {
    // Keyed on Unit, so the list is fetched when the picker enters composition rather than on each
    // recomposition. The reload handle is given to DLoad.
    val (state, reload) = rememberLoad(Unit) { Api.get("mapi/branch-list") }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(NQ.bg), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(460.dp).clip(RoundedCornerShape(16.dp)).background(NQ.white)
                .border(1.dp, NQ.border, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(tr("branchpicker_title"), style = inter(20.sp, FontWeight.Bold, NQ.black))
            DLoad(state, reload) { body ->
                val branches = body.objs()
                // An empty list shows this text above an empty column instead of replacing the
                // column.
                if (branches.isEmpty()) {
                    Text(tr("branchpicker_empty"), style = inter(13.sp, color = NQ.gray), textAlign = TextAlign.Center)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    branches.forEach { b ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                                .clickable {
                                    // The id and title are read with the non-null accessors, while
                                    // business_type and shop_kind are read as nullable. The
                                    // selection is stored before onBound runs, so the callback
                                    // already sees the chosen branch.
                                    AppState.selectBranch(b.i("id"), b.s("title"), b.sn("business_type"), b.sn("shop_kind"))
                                    onBound()
                                }
                                .pointerHoverIcon(PointerIcon.Hand).padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Storefront, null, Modifier.size(22.dp), tint = NQ.tealDark)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(b.s("title"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                                b.sn("address")?.let { Text(it, style = inter(12.sp, color = NQ.gray)) }
                            }
                            Icon(Icons.Outlined.ChevronRight, null, tint = NQ.faint)
                        }
                    }
                }
            }
            // The sign-out block runs in this composable's coroutine scope, which Compose cancels
            // when the picker leaves composition.
            DButton(tr("profile_sign_out"), kind = BtnKind.Ghost) {
                scope.launch(block = LoginBranchPickerClosure3x1x2x1x1())
            }
        }
    }
}

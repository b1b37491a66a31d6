package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.n
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.AppShapes
import az.noqta.desktop.ui.kit.AppText
import az.noqta.desktop.ui.kit.Btn
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DCode
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.MutedCaption
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.QrBox
import az.noqta.desktop.ui.kit.QsLabel
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.mono

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

/**
 * Account → two-factor authentication.
 *
 * Uses the panel endpoints `panel/twofa-status`, `panel/twofa-start`,
 * `panel/twofa-confirm` and `panel/twofa-disable`.
 */

@Composable
fun TwoFaScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    var step by remember { mutableStateOf<TFStep>(TFStep.Status) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Bumping tick reloads the status.
    var tick by remember { mutableStateOf(0) }

    // Reruns whenever tick changes. A new key cancels any status request still in flight.
    LaunchedEffect(tick) {
        state = when (val r = SetNet.call("panel/twofa-status")) {
            is ApiResult.Ok -> Loadable.Loaded(r.result.obj())
            is ApiResult.Err -> Loadable.Failed(r.message)
        }
    }

    // Sends an empty map as the body. On success the step moves to Setup with the returned secret
    // and uri.
    fun start() {
        busy = true; error = null
        // busy is set before the coroutine starts, so the buttons and the Enter handler are
        // disabled before the request begins.
        scope.launch {
            val r = SetNet.call("panel/twofa-start", emptyMap())
            // busy is cleared before branching, so both success and error re-enable the controls.
            busy = false
            when (r) {
                is ApiResult.Ok -> {
                    // The Setup field starts empty rather than reusing the text typed on the
                    // Status card.
                    code = ""
                    step = TFStep.Setup(
                        r.result.obj().s("secret"),
                        r.result.obj().s("uri"),
                    )
                }
                is ApiResult.Err -> error = r.message
            }
        }
    }

    // Sends the current code. On success the step moves to Codes, with each recovery_codes element
    // read as a string.
    fun confirm() {
        busy = true; error = null
        scope.launch {
            val r = SetNet.call(
                "panel/twofa-confirm",
                mapOf("code" to code),
            )
            busy = false
            when (r) {
                is ApiResult.Ok -> {
                    code = ""
                    step = TFStep.Codes(
                        r.result.obj().a("recovery_codes").map { it.str() },
                    )
                }
                is ApiResult.Err -> error = r.message
            }
        }
    }

    // On error the typed code is kept so it can be corrected. On success the code is cleared and
    // tick is bumped to reload the status, while step stays Status.
    fun disable() {
        busy = true; error = null
        scope.launch {
            val r = SetNet.call(
                "panel/twofa-disable",
                mapOf("code" to code),
            )
            busy = false
            if (r is ApiResult.Err) {
                error = r.message
                return@launch
            }
            code = ""
            tick++
        }
    }

    @Composable
    fun codeField(onEnter: () -> Unit) {
        DInput(
            value = code,
            onValueChange = { code = it.take(11) },
            modifier = Modifier.width(160.dp),
            placeholder = "000000",
            onEnter = onEnter,
        )
    }

    @Composable
    fun errorText() {
        error?.let {
            Text(it, style = inter(13.sp, FontWeight.Medium, NQ.red))
        }
    }

    DPage(wt("nav_twofa"), wt("twofa_lead")) {
        // Retry bumps tick, which reruns the status load above.
        DLoad(state, onRetry = { tick++ }) { p ->
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val enabled = p["enabled"].b()
                val remaining = p["recovery_codes_remaining"].n()

                // step is local and is not reset by a status reload. The Setup and Codes cards are
                // shown whatever enabled says.
                when (val s = step) {
                    is TFStep.Setup -> DCard {
                        Text(wt("twofa_qr_title"), style = AppText.title)
                        Spacer(Modifier.height(6.dp))
                        Text(wt("twofa_qr_hint"), style = MutedCaption)
                        Spacer(Modifier.height(10.dp))
                        // With an empty secret only the title and hint are shown. The QR, field
                        // and buttons are skipped.
                        if (s.secret.isNotEmpty()) {
                            Text(
                                wt("twofa_secret_manual"),
                                style = inter(12.sp, FontWeight.SemiBold, NQ.ink),
                            )
                            Spacer(Modifier.height(6.dp))
                            DCode(s.secret)
                            Spacer(Modifier.height(8.dp))
                            QrBox(s.uri, size = 200)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                wt("twofa_code_title").uppercase(),
                                style = QsLabel,
                            )
                            Spacer(Modifier.height(6.dp))
                            // Enter uses the same guard as the confirm button, so it cannot send a
                            // second request while one is running.
                            codeField { if (!busy && code.isNotEmpty()) confirm() }
                            Spacer(Modifier.height(8.dp))
                            errorText()
                            Spacer(Modifier.height(10.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                DButton(wt("twofa_confirm_btn"), onClick = { confirm() }, enabled = !busy && code.isNotEmpty())
                                // Cancel returns to Status without bumping tick, so the status
                                // already loaded is shown again.
                                DButton(wt("priv_cancel"), onClick = { step = TFStep.Status; code = ""; error = null }, variant = Btn.Secondary, enabled = !busy)
                            }
                        }
                    }
                    is TFStep.Codes -> DCard {
                        Text(wt("twofa_recovery_title"), style = AppText.title)
                        Spacer(Modifier.height(6.dp))
                        Text(wt("twofa_recovery_hint"), style = MutedCaption)
                        Spacer(Modifier.height(10.dp))
                        Column(
                            modifier = Modifier.fillMaxWidth().clip(AppShapes.r8)
                                .background(NQ.panel2).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            s.codes.forEach { c ->
                                Text(c, style = mono(13.sp, FontWeight.SemiBold, NQ.ink))
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Bumping tick reloads the status, so the banner and remaining count
                        // reflect the newly enabled state.
                        DButton(wt("twofa_confirm_saved"), onClick = { step = TFStep.Status; tick++ })
                    }
                    TFStep.Status -> DCard {
                        // Banner -------------------------------------------
                        val bannerLabel = if (enabled) wt("twofa_status_enabled") else wt("twofa_status_disabled")
                        val bannerTint = if (enabled) NQ.green else NQ.yellow
                        val bannerDot = if (enabled) NQ.greenDot else NQ.yellowDot
                        val bannerText = if (enabled) NQ.green else NQ.yellow
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(AppShapes.r8)
                                .background(bannerTint).padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(bannerDot))
                            Spacer(Modifier.width(10.dp))
                            Text(bannerLabel, style = inter(14.sp, FontWeight.Medium, bannerText))
                        }
                        Spacer(Modifier.height(10.dp))
                        Row {
                            Column(Modifier.weight(1f)) {
                                Text(wt("account_sec_recovery_codes"), style = AppText.subtitle)
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    wt("twofa_codes_remaining").replace("{n}", remaining.toString()),
                                    style = MutedCaption,
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            if (enabled) wt("twofa_enter_code") else wt("twofa_code_title").uppercase(),
                            style = QsLabel,
                        )
                        Spacer(Modifier.height(6.dp))
                        codeField {
                            // This mirrors the enabled condition of the button below.
                            if (busy || code.isEmpty()) return@codeField
                            // The same Enter key disables when 2FA is on and starts setup when it
                            // is off.
                            if (enabled) disable() else start()
                        }
                        Spacer(Modifier.height(8.dp))
                        errorText()
                        Spacer(Modifier.height(10.dp))
                        if (enabled) {
                            DButton(wt("twofa_disable_btn"), { disable() }, Btn.Danger, !busy && code.isNotEmpty())
                        } else {
                            DButton(wt("twofa_enable_btn"), { start() }, enabled = !busy && code.isNotEmpty())
                        }
                    }
                }
            }
        }
    }
}

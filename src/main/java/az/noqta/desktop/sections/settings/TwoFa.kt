/*
 * Runs the account two-factor screen, which loads the status from the panel and then walks through
 * enabling (start returns a secret and URI, and confirm with a code returns recovery codes) or
 * disabling. All screen state lives in remembered MutableState holders created by TwoFaScreen and
 * handed to TwoFaBody, start, confirm and disable, which write them from coroutines in the
 * screen's scope. Each action sets busy and clears the error first. When the reply arrives it
 * clears busy and then either stores the error message or advances the step. Changing tickState
 * re-runs the status load.
 */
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
import androidx.compose.runtime.MutableState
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
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Account → two-factor authentication.
 *
 * Uses the panel endpoints `panel/twofa-status`, `panel/twofa-start`,
 * `panel/twofa-confirm` and `panel/twofa-disable`.
 */

@Composable
fun TwoFaScreen(ctx: Ctx) {
    // Coroutines launched by start, confirm and disable run in this scope, so they are cancelled
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The state starts at Loading, and each status call replaces it with Loaded or Failed. It is
    // not reset to Loading on a reload, so the old value stays shown until the reply arrives.
    var state by remember { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    // The step starts at Status each time the screen enters the composition. It is not restored
    // from the server.
    val stepState = remember { mutableStateOf<TFStep>(TFStep.Status) }
    val codeState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // Bumping tick reloads the status.
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState

    // The effect is keyed on tick, so it runs once for the first load and again on every change,
    // for example when tick goes from 0 to 1 after a retry.
    LaunchedEffect(tick) {
        state = when (val r = SetNet.call("panel/twofa-status")) {
            is ApiResult.Ok -> Loadable.Loaded(r.result.obj())
            is ApiResult.Err -> Loadable.Failed(r.message)
        }
    }

    DPage(wt("nav_twofa"), wt("twofa_lead")) {
        DLoad(state, onRetry = { tick++ }, TwoFaBody(scope, stepState, codeState, busyState, errorState, tickState))
    }
}

/**
 * Sends an empty body. On success it clears the code and moves to Setup with the secret and uri
 * from the result. On failure the step stays as it was.
 */
internal fun start(
    scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>,
    codeState: MutableState<String>, stepState: MutableState<TFStep>,
) {
    // These local delegates write straight into the shared holders, so changes made inside the
    // coroutine recompose the screen.
    var busy by busyState; var error by errorState; var code by codeState; var step by stepState
    busy = true; error = null
    scope.launch {
        val r = SetNet.call("panel/twofa-start", emptyMap())
        // Busy is cleared before the branch so that both outcomes re-enable the controls.
        busy = false
        when (r) {
            is ApiResult.Ok -> {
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

internal fun confirm(
    scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>,
    codeState: MutableState<String>, stepState: MutableState<TFStep>,
) {
    // The code is read when the coroutine body runs, not when confirm is called.
    var busy by busyState; var error by errorState; var code by codeState; var step by stepState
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
                // The new recovery codes become the next step. The code field is cleared first so
                // it starts empty later.
                step = TFStep.Codes(
                    r.result.obj().a("recovery_codes").map { it.str() },
                )
            }
            is ApiResult.Err -> error = r.message
        }
    }
}

/**
 * Leaves the step untouched. On success it clears the code and bumps tick so the status is fetched
 * again.
 */
internal fun disable(
    scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>,
    codeState: MutableState<String>, tickState: MutableState<Int>,
) {
    var busy by busyState; var error by errorState; var code by codeState; var tick by tickState
    busy = true; error = null
    scope.launch {
        val r = SetNet.call(
            "panel/twofa-disable",
            mapOf("code" to code),
        )
        busy = false
        if (r is ApiResult.Err) {
            error = r.message
            // Skips clearing the code and the reload, so the user can correct the code they
            // entered.
            return@launch
        }
        code = ""
        tick++
    }
}

@Composable
internal fun codeField(codeState: MutableState<String>, onEnter: () -> Unit) {
    var code by codeState
    DInput(
        value = code,
        onValueChange = { code = it.take(11) },
        modifier = Modifier.width(160.dp),
        placeholder = "000000",
        onEnter = onEnter,
    )
}

@Composable
internal fun errorText(errorState: MutableState<String?>) {
    val error by errorState
    // Nothing is drawn while the error is null.
    error?.let {
        Text(it, style = inter(13.sp, FontWeight.Medium, NQ.red))
    }
}

/** The step the two-factor card shows: the status, the QR setup, or the new recovery codes. */
sealed class TFStep {
    data object Status : TFStep()
    data class Setup(val secret: String, val uri: String) : TFStep()
    data class Codes(val list: List<String>) : TFStep()
}

// Readers and writers of the two-factor screen's state holders.
internal fun stepOf(s: MutableState<TFStep>): TFStep = s.value
internal fun codeOf(s: MutableState<String>): String = s.value
internal fun busyOf(s: MutableState<Boolean>): Boolean = s.value
internal fun tickOf(s: MutableState<Int>): Int = s.value
/**
 * With the default structural policy of mutableStateOf, writing a value equal to the current one
 * (for example, setTick to 3 when it is already 3) does not notify readers.
 */
internal fun setStep(s: MutableState<TFStep>, v: TFStep) { s.value = v }
internal fun setCode(s: MutableState<String>, v: String) { s.value = v }
internal fun setError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setTick(s: MutableState<Int>, v: Int) { s.value = v }

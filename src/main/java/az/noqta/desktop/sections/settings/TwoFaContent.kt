/*
 * Draws the two-factor authentication card as one branch per step held in stepState: a status
 * view, a setup view with a QR code and secret, and a list of recovery codes. The class keeps no
 * state of its own. It holds the caller's state handles and a coroutine scope, reads them while
 * composing, and passes them to start, confirm and disable from click and submit handlers. The
 * Codes view's OK button and the Setup view's Cancel button both set the step back to Status by
 * hand.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DBadge
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Card content of the two-factor authentication settings screen. */
class TwoFaContent(
    private val twoFaStatus: JsonObject,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val stepState: androidx.compose.runtime.MutableState<TFStep>,
    private val codeState: androidx.compose.runtime.MutableState<String>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val tickState: androidx.compose.runtime.MutableState<Int>,
) {
    /**
     * As an operator extension on ColumnScope, this must be invoked with a ColumnScope receiver,
     * so every child lands directly in the caller's column and takes its spacing from there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The step is held in a local val so each when branch smart-casts it, which gives access
        // to uri, secret or list.
        val st: TFStep = stepOf(stepState)
        when (st) {
            is TFStep.Status -> {
                // When this check fails, only the text is shown: no badge, no buttons and no error
                // line.
                if (!b(twoFaStatus, "available")) {
                    Text(wt("twofa_not_available"), style = inter(13.5.sp, color = NQ.gray))
                } else {
                    // This one flag picks the badge's label, background and text colour, and
                    // whether the disable controls or the enable button appear.
                    val enabled: Boolean = b(twoFaStatus, "enabled")
                    DBadge(
                        if (enabled) wt("twofa_on") else wt("twofa_off"),
                        if (enabled) NQ.softGreen else NQ.grayLight,
                        if (enabled) statusDone else NQ.gray,
                    )
                    if (enabled) {
                        // The value read from "recovery_left" is passed into the hint text.
                        SetHint(wt("twofa_recovery_left", i(twoFaStatus, "recovery_left")))
                        SetHint(wt("twofa_disable_hint"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Submitting from the field only acts once a code was typed
                            codeField(codeState) {
                                if (codeOf(codeState).isNotEmpty()) {
                                    disable(coroutineScope, busyState, errorState, codeState, tickState)
                                }
                            }
                            // This button is greyed out under the same empty-code rule as the
                            // field's submit, and both call disable with the same arguments.
                            DButton(
                                label = wt("twofa_disable"),
                                kind = BtnKind.Danger,
                                enabled = codeOf(codeState).isNotEmpty(),
                                loading = busyOf(busyState),
                                onClick = { disable(coroutineScope, busyState, errorState, codeState, tickState) },
                            )
                        }
                    } else {
                        // The button has no enabled condition, unlike the disable one. start gets
                        // stepState and codeState rather than tickState.
                        DButton(label = wt("twofa_enable"), icon = Icons.Outlined.Shield, kind = BtnKind.Primary, loading = busyOf(busyState), onClick = {
                            start(coroutineScope, busyState, errorState, codeState, stepState)
                        })
                    }
                    // Error text sits under the controls in both the enabled and the disabled
                    // case.
                    errorText(errorState)
                }
            }
            is TFStep.Setup -> {
                Text(wt("twofa_step1"), style = inter(13.5.sp, FontWeight.Medium, NQ.black))
                // The QR code encodes st.uri at 200 dp. The secret on the next row covers entering
                // the key by hand.
                SetQRView(st.uri, size = 200.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(wt("twofa_key") + ":", style = inter(13.sp, color = NQ.gray))
                    // SelectionContainer makes the secret selectable, and the copy button copies
                    // the same string.
                    SelectionContainer { Text(st.secret, style = inter(13.sp, FontWeight.SemiBold, NQ.tealDark)) }
                    DIconButton(Icons.Outlined.ContentCopy, wt("ts_copy"), NQ.tealDark, onClick = { copyText(st.secret) })
                }
                Text(wt("twofa_step2"), style = inter(13.5.sp, FontWeight.Medium, NQ.black))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The submit guard matches the one in the disable field, so pressing enter on
                    // an empty field does nothing.
                    codeField(codeState) {
                        if (codeOf(codeState).isNotEmpty()) {
                            confirm(coroutineScope, busyState, errorState, codeState, stepState)
                        }
                    }
                    DButton(
                        label = wt("twofa_confirm"), kind = BtnKind.Primary,
                        enabled = codeOf(codeState).isNotEmpty(), loading = busyOf(busyState),
                        onClick = { confirm(coroutineScope, busyState, errorState, codeState, stepState) },
                    )
                    // Cancel changes only local state, setting the step, code and error back. A
                    // later return to Setup therefore starts with an empty field and no old
                    // message.
                    DButton(label = tr("cancel"), onClick = {
                        setStep(stepState, TFStep.Status)
                        setCode(codeState, ""); setError(errorState, null)
                    })
                }
                // This line shows errors written to errorState, including any from confirm.
                errorText(errorState)
            }
            is TFStep.Codes -> {
                // This badge always reads "on" and ignores twoFaStatus.
                DBadge(wt("twofa_on"), NQ.softGreen, statusDone)
                Text(wt("twofa_recovery_title"), style = inter(16.sp, FontWeight.Bold, NQ.black))
                SetHint(wt("twofa_recovery_text"))
                // Codes are joined with newlines, one per line, and the copy button joins them the
                // same way, so the clipboard matches the screen.
                SelectionContainer { Text(st.list.joinToString("\n"), style = inter(14.sp, FontWeight.Medium, NQ.black)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    DButton(label = wt("ts_copy"), icon = Icons.Outlined.ContentCopy, onClick = { copyText(st.list.joinToString("\n")) })
                    // OK goes back to Status and raises the tick by one, for example from 3 to 4.
                    // twoFaStatus is fixed at construction, so this class never reloads it itself.
                    DButton(label = "OK", kind = BtnKind.Primary, onClick = {
                        setStep(stepState, TFStep.Status)
                        setTick(tickState, tickOf(tickState) + 1)
                    })
                }
            }
        }
    }
}

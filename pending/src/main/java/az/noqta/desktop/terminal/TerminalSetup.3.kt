package az.noqta.desktop.terminal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPhoneField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Emits its items without a wrapping container, so the caller's layout arranges them. All field
 * state is hoisted to the caller.
 */
@Composable
fun SetupLoginCard(
    digits: String, onDigits: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    otpNeeded: Boolean, otp: String, onOtp: (String) -> Unit,
    notice: String?, error: String?, busy: Boolean, onSubmit: () -> Unit,
) {
    notice?.let { DNotice(it, false) }
    Text(
        tr("desk_term_setup_hint"),
        style = inter(13.5.sp, color = NQ.text2),
    )
    DPhoneField(
        label = tr("login_phone_label"),
        digits = digits,
        onDigits = onDigits,
        onSubmit = onSubmit,
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            tr("login_password_label"),
            style = inter(12.sp, FontWeight.Medium, NQ.gray),
        )
        DInput(
            value = password,
            onValueChange = onPassword,
            modifier = Modifier.fillMaxWidth(),
            password = true,
            onDone = onSubmit,
        )
    }
    // OTP fields appear only when otpNeeded is set, and each also submits on done.
    if (otpNeeded) {
        Text(
            tr("login_otp_hint"),
            style = inter(12.5.sp, color = NQ.text2),
        )
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                tr("login_otp_label"),
                style = inter(12.sp, FontWeight.Medium, NQ.gray),
            )
            DInput(
                value = otp,
                onValueChange = onOtp,
                modifier = Modifier.fillMaxWidth(),
                placeholder = "000000",
                onDone = onSubmit,
            )
        }
    }
    // Error notice sits directly above the button, while the notice sits at the top.
    error?.let { DNotice(it) }
    // Enabled only for exactly 9 phone digits and a non-blank password; the OTP is not checked
    // here, and the fields' done actions call onSubmit without this gate.
    DButton(
        text = tr("login_sign_in"),
        kind = BtnKind.Primary,
        enabled = digits.length == 9 && password.isNotBlank(),
        loading = busy,
        modifier = Modifier.fillMaxWidth(),
        onClick = onSubmit,
    )
}

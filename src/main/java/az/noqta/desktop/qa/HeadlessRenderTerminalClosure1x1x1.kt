/*
 * Renders the terminal setup login card with fixed sample input and no-op callbacks. The section
 * name sec decides which error, notice and OTP field appear.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import az.noqta.desktop.core.tr
import az.noqta.desktop.terminal.SetupLoginCard

internal class HeadlessRenderTerminalClosure1x1x1(
    private val sec: String,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is never used.
     */
    @Composable
    override fun invoke(ColumnScope: ColumnScope) {
                // "setup" shows the revoked error plus the owner notice, "setup-otp" shows only
                // the OTP field, and any other value shows only the notice.
                val sampleId = "551234567"
                // "setup-otp" shows the code-entry form.
                SetupLoginCard(
                    digits = sampleId,
                    onDigits = {},
                    password = "secret",
                    onPassword = {},
                    otpNeeded = sec == "setup-otp",
                    otp = "",
                    onOtp = {},
                    error = if (sec == "setup") tr("desk_term_revoked") else null,
                    notice = if (sec != "setup-otp") tr("desk_term_need_owner") else null,
                    busy = false,
                    onSubmit = {},
                )
    }
}

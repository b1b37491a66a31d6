/*
 * Renders the loyalty campaign panel: a heading and hint, the last campaign text when there is
 * one, a multiline message input, a count of characters left and a send button. The three states
 * come from the caller and are shared with it. Typing writes a trimmed copy into messageState, and
 * the counter and the button's enabled flag are read from it. Pressing send does not send anything
 * itself; it only sets confirmSendState to true. While sendingState is true, the button shows
 * loading and stays disabled.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// Composable content lambda extracted from LoyaltyScreen.kt
internal class LoyaltyScreenLoyaltyScreenClosure4x2x1x2(
    private val info: MktPanelInfo,
    private val messageState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val confirmSendState: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        MktH(wt("loyalty_campaign_heading"))
        MktHint(wt("loyalty_campaign_hint"))
        // The line appears only when campaignLast is non-empty, so an empty string leaves no blank
        // text row behind.
        if (info.campaignLast.length > 0) Text(info.campaignLast, style = inter(13.sp, color = NQ.text2))
        DInput(
            value = messageState.value,
            // The campaign message is capped at 120 characters
            onValueChange = remember { { it: String -> messageState.value = it.take(120) } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = wt("loyalty_campaign_placeholder"),
            multiline = true,
        )
        // Typed input is cut at 120 characters, so the counter stays between 0 and 120. For
        // example, a 95-character message shows 25.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Remaining characters
            val text = (120 - messageState.value.length).toString()
            // The "tnum" feature gives digits equal widths, so the counter does not change width
            // as its value changes. Weight 1 lets the counter take the spare width and pushes the
            // button to the end of the row.
            val style = inter(12.sp, color = NQ.gray).copy(fontFeatureSettings = "tnum")
            Text(text, Modifier.weight(1f), style = style)
            // A message made only of spaces or line breaks counts as blank, so the button stays
            // disabled until the message has a visible character.
            DButton(
                label = wt("loyalty_campaign_send_btn"),
                icon = Icons.AutoMirrored.Outlined.Send,
                kind = BtnKind.Primary,
                enabled = !sendingState.value && messageState.value.isNotBlank(),
                loading = sendingState.value,
                onClick = remember { { confirmSendState.value = true } },
            )
        }
    }
}

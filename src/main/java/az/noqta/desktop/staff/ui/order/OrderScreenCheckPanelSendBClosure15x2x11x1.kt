/*
 * Draws the check panel's send button via TillButton with a translated label and the auto-mirrored
 * send icon, forwarding clicks to onSend.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.TillButton

/**
 * CheckPanel's primary "send" button; shows a loading state while busy with new lines.
 */
internal class OrderScreenCheckPanelSendBClosure15x2x11x1(
    private val hasNew: Boolean,
    private val busy: Boolean,
    private val onSend: () -> Unit,
) : ComposableBridge1(), @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(
        m: Modifier,
    ) {
        // With busy=true and hasNew=true the button is disabled and loading; with busy=true and
        // hasNew=false it is disabled without loading.
        TillButton(
            tr("waiter_send"), m, Icons.AutoMirrored.Outlined.Send,
            enabled = hasNew && !busy,
            loading = busy && hasNew,
            onClick = onSend,
        )
    }
}

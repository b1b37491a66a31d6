package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.TillButton
import az.noqta.desktop.ui.kit.BtnKind

/**
 * CheckPanel's "save without sending to the kitchen" button; enabled only while
 * there are new lines and nothing is in progress.
 */
internal class OrderScreenCheckPanelSaveClosure15x2x11x1(
    private val hasNew: Boolean,
    private val busy: Boolean,
    private val onSave: () -> Unit,
) : ComposableBridge1(), @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(
        m: Modifier,
    ) {
        // The Save button is disabled with nothing new to save, or while a request is running, so
        // a second press can't start a second save at the same time.
        TillButton(
            tr("waiter_save_nokitchen"), m, Icons.Outlined.Save,
            BtnKind.Secondary, enabled = hasNew && !busy,
            onClick = onSave,
        )
    }
}

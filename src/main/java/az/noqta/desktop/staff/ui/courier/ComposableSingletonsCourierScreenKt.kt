package az.noqta.desktop.staff.ui.courier

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.EmptyText

/** The grid's line when the courier has no deliveries. */
internal object ComposableSingletonsCourierScreenKt : ComposableBridge1(), @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
            // Shows the localized empty message for the grid slot.
            EmptyText(tr("dlv_none"))
    }
}

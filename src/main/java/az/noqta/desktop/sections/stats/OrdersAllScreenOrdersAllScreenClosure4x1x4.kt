package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.ComposableBridge1

/** The archive card's rows, one [ArRowView] per order. */
internal class OrdersAllScreenOrdersAllScreenClosure4x1x4(
    private val rows: MutableState<List<ArRow>>,
    private val ctx: Ctx,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        rows.value.forEach { r -> key(r.id) { ArRowView(r, ctx.session) } }
    }
}

package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class StockScreenProductionCardClosure5x3(
    private val model: StockModel,
    private val onConfirm: (SConfirmReq) -> Unit
) {
    // Content of the production journal disclosure: one item per production.
    @Composable
    operator fun ColumnScope.invoke() {
        // One JournalItem per entry, in list order; an empty list leaves the disclosure empty, and
        // each item gets the same model and confirm callback.
        for (p in model.productions) JournalItem(p, model, onConfirm)
    }
}

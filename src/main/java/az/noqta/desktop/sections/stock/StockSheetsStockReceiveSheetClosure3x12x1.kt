/*
 * Composable that shows an optional date picker for the receive sheet's expiry date, reading
 * expiresState and writing each change back to it.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate

// Expiry date field of the receive sheet.
internal class StockSheetsStockReceiveSheetClosure3x12x1(private val expiresState: MutableState<LocalDate?>) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SOptDate(
            expiresState.value,
            remember { { it: LocalDate? -> expiresState.value = it } },
            Modifier.fillMaxWidth(),
        )
    }
}

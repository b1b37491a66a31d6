/*
 * Shows a count line's amount as right-aligned regular-weight text in the tone color passed in by
 * the caller.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.inter

/** Amount cell of a count line. */
internal class StockCountCountGridClosure1x2x1x1x2x1x6(
    private val amt: Double?,
    private val tone: Color,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null amt renders as an empty string, so the cell stays in place but shows nothing. No
        // sign prefix is added here.
        Text(
            text = amt?.let { sm(it) } ?: "",
            modifier = Modifier.fillMaxWidth(),
            style = inter(13.sp, color = tone),
            textAlign = TextAlign.End,
        )
    }
}

/*
 * Shows a count line's difference d as right-aligned medium-weight text in the tone color passed
 * in by the caller.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.inter

/** Difference cell of a count line; positive values get a leading plus sign. */
internal class StockCountCountGridClosure1x2x1x1x2x1x5(
    private val d: Double?,
    private val tone: Color,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only values above zero get a "+" prefix. For example, d = 2.0 gets "+" before its
        // formatted form, while 0.0 and negatives get none. A null d renders as empty text, not a
        // dash.
        Text(
            text = d?.let { (if (it > 0) "+" else "") + SF.q(it) } ?: "",
            modifier = Modifier.fillMaxWidth(),
            style = inter(13.sp, FontWeight.Medium, tone),
            textAlign = TextAlign.End,
        )
    }
}

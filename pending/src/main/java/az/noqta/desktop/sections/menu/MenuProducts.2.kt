package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
private fun RowScope.MCheckCell(on: Boolean, onChange: (Boolean) -> Unit) {
    // The fixed 30dp cell holds the 20dp checkbox at its start, so this column keeps the same
    // width and alignment in every row.
    Box(Modifier.width(30.dp), contentAlignment = Alignment.CenterStart) {
        Checkbox(
            checked = on, onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(
                checkedColor = NQ.tealDark,
                uncheckedColor = NQ.faint,
            ),
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Long text is cut to one line with an ellipsis instead of wrapping, which keeps the row to a
 * single line.
 */
@Composable private fun Small(t: String) = Text(t, style = inter(11.sp, color = NQ.gray),
    maxLines = 1, overflow = TextOverflow.Ellipsis)

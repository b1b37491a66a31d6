package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Null width leaves the modifier as given, so the label sizes to its text. The label is one line,
 * and end aligns it right.
 */
@Composable
private fun Head(t: String, width: Dp?, modifier: Modifier = Modifier, end: Boolean = false) = Text(t,
    if (width != null) modifier.width(width) else modifier,
    style = inter(11.5.sp, FontWeight.SemiBold, NQ.Gray),
    textAlign = if (end) TextAlign.End else TextAlign.Start,
    maxLines = 1)

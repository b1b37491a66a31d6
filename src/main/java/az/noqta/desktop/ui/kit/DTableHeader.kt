package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** [DTableHeader] — the grey heading row of a weighted table, one title per [Col]. */
@Composable
fun DTableHeader(cols: List<Col>) {
    Row(Modifier.fillMaxWidth().background(NQ.grayLight).padding(horizontal = 14.dp, vertical = 9.dp)) {
        for (c in cols) Text(
            c.title, Modifier.weight(c.weight), maxLines = 1, overflow = TextOverflow.Ellipsis,
            textAlign = if (c.end) TextAlign.End else TextAlign.Start,
            style = inter(11.sp, FontWeight.SemiBold, NQ.gray),
        )
    }
}

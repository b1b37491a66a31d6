package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A filter chip: [label], [selected], [onClick]. */
@Composable
fun FilterChipD(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(999.dp)
    Box(Modifier.clip(shape).background(if (selected) NQ.teal50 else NQ.white).border(1.dp, if (selected) NQ.tealDark else NQ.border, shape)
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(label, style = inter(13.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal, if (selected) NQ.tealText else NQ.text2))
    }
}

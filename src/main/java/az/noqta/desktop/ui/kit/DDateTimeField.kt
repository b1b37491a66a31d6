package az.noqta.desktop.ui.kit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.LocalTime

/** [DDateTimeField] — a date box and an "HH:mm" box side by side; shown as text when not [enabled]. */
@Composable
fun DDateTimeField(value: LocalDateTime?, onChange: (LocalDateTime) -> Unit, width: Dp = 230.dp, enabled: Boolean = true) {
    if (!enabled) return DField("", DDate.show(value), {}, Modifier.width(width), enabled = false)
    val time = value?.toLocalTime() ?: LocalTime.of(0, 0)
    Row(Modifier.width(width), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DDateField(value?.toLocalDate(), width - 86.dp, { onChange(it.atTime(time)) })
        DTimeField(time, { onChange((value?.toLocalDate() ?: DDate.today()).atTime(it)) }, Modifier.width(80.dp))
    }
}

package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalTime

/** [DTimeField] — an "HH:mm" box; each complete time typed goes to [onChange]. */
@Composable
fun DTimeField(value: LocalTime, onChange: (LocalTime) -> Unit, modifier: Modifier = Modifier) {
    var text by remember(value) { mutableStateOf(DDate.time(value.atDate(DDate.today()))) }
    DInput(text, { t ->
        text = t.filter { it.isDigit() || it == ':' }.take(5)
        runCatching { LocalTime.parse(text.padStart(5, '0')) }.getOrNull()?.let { if (it != value) onChange(it) }
    }, modifier, placeholder = "HH:mm")
}

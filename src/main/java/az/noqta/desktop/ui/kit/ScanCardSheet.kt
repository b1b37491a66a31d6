package az.noqta.desktop.ui.kit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import az.noqta.desktop.core.tr
import kotlinx.coroutines.delay

/** Reads a guest card: typed or from a keyboard-wedge scanner into the field, sent with Enter or the button. */
@Composable
fun ScanCardSheet(busy: Boolean, error: String?, onCode: (String) -> Unit, onDismiss: () -> Unit) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val send = { if (!busy) code.trim().takeIf { it.isNotEmpty() }?.let(onCode) }
    DSheet(
        title = tr("scan_card_title"), onClose = onDismiss, busy = busy, error = error,
        onSave = { send() }, saveLabel = tr("scan_card_find"),
        canSave = code.isNotBlank() && !busy,
    ) {
        DInput(code, { code = it }, Modifier.fillMaxWidth().focusRequester(focus), tr("scan_card_hint"), onSubmit = { send() })
    }
    LaunchedEffect(Unit) { delay(80); runCatching { focus.requestFocus() } }
}

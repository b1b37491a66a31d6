package az.noqta.desktop.ui.kit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import az.noqta.desktop.core.tr

/** Reads a guest card: typed or from a keyboard-wedge scanner into the field, sent with Enter or the button. */
@Composable
fun ScanCardSheet(busy: Boolean, error: String?, onCode: (String) -> Unit, onDismiss: () -> Unit) {
    var code by remember { mutableStateOf("") }
    DSheet(
        title = tr("scan_card_title"), onClose = onDismiss, busy = busy, error = error,
        onSave = { code.trim().takeIf { it.isNotEmpty() }?.let(onCode) }, saveLabel = tr("scan_card_find"),
        canSave = code.isNotBlank() && !busy,
    ) {
        DInput(code, { code = it }, Modifier.fillMaxWidth(), tr("scan_card_hint"))
    }
}

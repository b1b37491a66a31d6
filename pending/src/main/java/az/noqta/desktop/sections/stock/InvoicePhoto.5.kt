package az.noqta.desktop.sections.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet

// Fakturadakı tanınmamış sətir üçün yeni inqrediyent yaratma forması (ad, vahid, paket çarpanı).
@Composable
private fun CreateIngredientSheet(
    preset: IpNew, unitPrice: Double, ops: InvoicePhotoOps,
    onCreated: (id: Int, name: String, unit: String, cost: Double) -> Unit, onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Name and unit are seeded from the preset only once. The remember has no key, so a later
    // preset change does not reset what the user typed.
    var name by remember { mutableStateOf(preset.name) }
    var unit by remember { mutableStateOf(preset.unit) }
    // Paket çarpanı — preset-in müsbət factor-u, yoxsa 1.
    var factor by remember { mutableStateOf(SF.q4(preset.factor.takeIf { it > 0 } ?: 1.0)) }
    var error by remember { mutableStateOf<String?>(null) }
    // This is set true through the callback given to submitIngredient. It feeds the sheet's
    // submitting state while the request runs.
    var sending by remember { mutableStateOf(false) }
    DSheet(
        title = tr("inv_create_other").dropWhile { !it.isLetterOrDigit() }, // başdakı simvolları at
        onCancel = onCancel,
        onConfirm = {
            submitIngredient(preset, unitPrice, scope, { sending = true }, factor, unit, ops, onCreated, { name }, { error = it })
        },
        confirmLabel = tr("inv_create_btn"), width = 460.dp,
        submitting = sending, error = error, confirmEnabled = name.isNotBlank() && unit.isNotBlank(),
    ) {
        // Input is silently cut at 100 characters for the name and 12 for the unit. Confirm stays
        // disabled while either is blank.
        DField(tr("inv_new_name"), name, { name = it.take(100) })
        DField(tr("inv_new_unit"), unit, { unit = it.take(12) })
        // Factor is kept as the raw field text and handed to submitIngredient as is.
        DField(tr("inv_factor"), factor, { factor = it }, mono = true)
    }
}

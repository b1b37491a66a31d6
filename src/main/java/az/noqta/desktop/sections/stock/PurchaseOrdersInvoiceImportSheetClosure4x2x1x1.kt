/*
 * Suspend function object that adds a new ingredient from an invoice-import row, sharing the name,
 * unit, error and ingredient-list holders with the sheet.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import kotlinx.coroutines.CoroutineScope

// Creates the ingredient, reloads the stockable list and links the row to the new ingredient
internal class PurchaseOrdersInvoiceImportSheetClosure4x2x1x1(
    private val row: InvRow,
    private val newName: MutableState<String>,
    private val newUnit: MutableState<String>,
    private val error: MutableState<String?>,
    private val ings: MutableState<List<SIng>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Name and unit are trimmed, and an empty row price is sent as "0", so cost_per_unit is
        // never blank.
        when (val r = Api.post(
            "panel/ingredient-create",
            mapOf(
                "name" to invoiceImportNewName(newName).trim(),
                "unit" to invoiceImportNewUnit(newUnit).trim(),
                "cost_per_unit" to row.price.ifEmpty { "0" },
            ),
        )) {
            is ApiResult.Err -> { setInvoiceImportError(error, r.message) }
            is ApiResult.Ok -> {
                // On failure only the error text is set, and the row keeps its previous
                // ingredient.
                val n = obj(r.result)
                // The whole list is replaced by the reload, keeping only stockable ingredients.
                setInvoiceImportIngs(ings, SLoad.ingredients().filter { it.stockable })
                // If the reload lacks the new id, a local SIng built from the response's id, name
                // and unit with default remaining fields is appended, so the row still has a
                // matching entry.
                if (invoiceImportIngs(ings).none { it.id == i(n, "id") })
                    setInvoiceImportIngs(ings, invoiceImportIngs(ings) + SIng(i(n, "id"), s(n, "name"), s(n, "unit"), 0.0, null, null, emptyList(), 0, "produce", emptyList(), null))
                row.ingredientId = i(n, "id"); row.remember = true
            }
        }
    }
}

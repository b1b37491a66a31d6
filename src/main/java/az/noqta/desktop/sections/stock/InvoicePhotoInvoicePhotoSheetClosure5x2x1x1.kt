package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Yeni xammalı siyahıya yaz və elə həmin xammalı bu sətrə təyin et; sətir
 * yaddaşa verilir və əl ilə seçilmiş kimi işarələnir.
 */
internal class InvoicePhotoInvoicePhotoSheetClosure5x2x1x1(
    private val id: Int,
    private val name: String,
    private val unit: String,
    private val row: IpRow,
    private val factor: Double,
    private val ops: InvoicePhotoOps,
    private val ings: MutableState<List<SIng>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Siyahını serverdən yenilə; alınmasa köhnəsi qalır
        runCatching { ops.ingredients() }.getOrNull()?.let { ings.value = it }
        // If the refresh failed or the new ingredient is not yet listed, add a local placeholder
        // entry so the row can reference it; the list stays sorted by name, ignoring case.
        if (ings.value.none { it.id == id }) {
            ings.value = (
                ings.value + SIng(id, name, unit, 0.0, null, null, emptyList(), 0, "produce", emptyList(), null)
            ).sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        }
        row.ingredientId = id
        // The factor is passed through SF.q4 before being stored on the row.
        row.factor = SF.q4(factor)
        row.remember = true
        // Marks the assignment as chosen by hand.
        row.via = "manual"
    }
}

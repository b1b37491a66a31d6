/*
 * Renders one ingredient's cells inside a caller-supplied RowScope, reading cols by fixed
 * positions 0 to 9, so cols needs at least ten entries or indexing throws. Missing fields fall
 * back to a dash, and the computed texts come from the caller's lambdas. The last cell holds four
 * action buttons, each passing this row's ingredient to its own callback.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.NQ

// One table row: a cell per column, in the order of cols.
@Composable
internal fun RowScope.ingredientsRowContent(
    cols: List<MCol>,
    i: Ing,
    kbju: (Ing) -> String,
    packsText: (Ing) -> String,
    supplierLine: (Ing) -> String,
    onEdit: (Ing) -> Unit,
    onMakeSemi: (Ing) -> Unit,
    onPriceList: (Ing) -> Unit,
    onDelete: (Ing) -> Unit,
) {
    MCell(cols[0]) {
        MText(i.id?.toString() ?: "—", size = 11f)
    }
    MCell(cols[1]) {
        MText(i.name ?: "—", NQ.black, bold = true)
    }
    MCell(cols[2]) {
        MText(i.unit ?: "—", size = 12f)
    }
    MCell(cols[3]) {
        MText(i.supplier ?: "—", size = 12f)
    }
    MCell(cols[4]) {
        // Shows the raw toString of the price with no rounding or currency.
        MText(i.pricePerUnit?.toString() ?: "—", size = 12f, bold = true)
    }
    MCell(cols[5]) {
        // A missing shelf value shows an empty cell, not the dash used elsewhere.
        MText(i.shelf?.toString() ?: "", NQ.black, bold = true)
    }
    MCell(cols[6]) {
        // These three texts are built by the caller's functions on each composition of the row.
        MText(kbju(i), size = 12f)
    }
    MCell(cols[7]) {
        MText(packsText(i), size = 12f)
    }
    MCell(cols[8]) {
        MText(supplierLine(i), size = 12f)
    }
    MCell(cols[9]) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MTableActionBtn("✎", "Редактировать", NQ.purchase, { onEdit(i) })
            // A 2 dp gap separates each pair of neighbouring buttons.
            Spacer(Modifier.width(2.dp))
            // Highlighted once the ingredient is already marked as semi-finished.
            MTableActionBtn("🧪", "Полуфабрикат", NQ.godownDeep, { onMakeSemi(i) },
                highlighted = i.isSemiFinished)
            Spacer(Modifier.width(2.dp))
            MTableActionBtn("💰", "Прайс-листы", NQ.metalDeep, { onPriceList(i) })
            Spacer(Modifier.width(2.dp))
            MTableActionBtn("✕", "Удалить", NQ.beetDeep, { onDelete(i) })
        }
    }
}

package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Helper functions for the tech card editor and sheet: looking up ingredients, applying edits
// to a line, reading and writing the sheet's state values, and computing quantities and costs.

fun List<MIng>.ingById(id: Int): MIng? = firstOrNull { it.id == id }

// Choosing an ingredient clears the now-invalid unit; changing the unit converts with the
// chosen ingredient's unit factors.
fun TcLine.setIng(id: Int) { ingId = id; unitKey = "" }
fun TcLine.changeUnitWith(i: MIng?, k: String) {
    changeUnit(k) { key -> i?.factor(key) ?: 1.0 }
}

/** Editing gross or loss recalculates the line from gross. */
fun TcLine.applyGross(g: String) { gross = g; fromGross() }
fun TcLine.applyLoss(l: String) { loss = l; fromGross() }
/** Editing net recalculates the line from net. */
fun TcLine.applyNet(n: String) { net = n; fromNet() }

fun sheetIngById(ings: List<MIng>, id: Int): MIng? = ings.firstOrNull { it.id == id }

/**
 * Top-level state holds one value per process, shared by every sheet that uses these.
 */
private var heat by mutableStateOf("medium")

private var yieldText by mutableStateOf("")

private var busy by mutableStateOf(false)

private var error by mutableStateOf("")

private var history by mutableStateOf(false)

/** Qty = entered gross times the selected unit's factor, rounded to 6 decimals.
 *  Cost of line = qty × ingredient cost. */
fun sheetQty(ings: List<MIng>, line: TcLine): Double? {
    val g = mNum(line.gross) ?: return null
    // Zero or negative gross gives no quantity, so the line has no cost either.
    if (g <= 0) return null
    // A missing ingredient, or a null factor for the unit, counts as factor 1, so qty equals the
    // gross.
    val f = sheetIngById(ings, line.ingId)?.factor(line.unitKey) ?: 1.0
    // For example, gross "1.2345678" with factor 1 gives 1234567.8, which rounds to 1234568 and
    // then becomes 1.234568.
    return Math.round(g * f * 1_000_000) / 1e6
}

fun sheetLineCost(ings: List<MIng>, line: TcLine): Double? {
    val q = sheetQty(ings, line) ?: return null
    // Qty can fall back without an ingredient, but cost still needs one found.
    val ing = sheetIngById(ings, line.ingId) ?: return null
    return q * ing.cost
}

/*
 * Sealed set of sheets the stock page opens; Receive, Adjust and Move carry the chosen row, the
 * others carry nothing.
 */
package az.noqta.desktop.sections.stock

/** Modal kinds for the stock page. */
internal sealed class StockSheet {
 data class Receive(val r: SStockRow): StockSheet()
 data class Adjust(val r: SStockRow): StockSheet()
 data class Move(val r: SStockRow): StockSheet()
 data object Warehouses: StockSheet()
 data object Photo: StockSheet()
 data object Manual: StockSheet()
 data object Docs: StockSheet()
}

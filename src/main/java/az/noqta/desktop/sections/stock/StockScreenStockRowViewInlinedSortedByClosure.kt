package az.noqta.desktop.sections.stock

// Orders entries by numeric key; keys that are not numbers count as 0.
class StockScreenStockRowViewInlinedSortedByClosure<T> : Comparator<Map.Entry<String, *>> {
override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
// Non-numeric keys count as 0, so "abc" sorts together with "0", before "1".
val x = a.key.toIntOrNull() ?: 0
val y = b.key.toIntOrNull() ?: 0
return compareValues(x, y)}
}

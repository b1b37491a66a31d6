package az.noqta.desktop.sections.pos

/** Maps a row index of the orders table to the row's stable key. */
class PosOrdersOrdersTableLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x2(
    private val key: (Order) -> String,
    private val items: List<Order>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

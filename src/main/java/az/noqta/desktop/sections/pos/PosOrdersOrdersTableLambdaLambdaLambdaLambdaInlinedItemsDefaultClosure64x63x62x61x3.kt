package az.noqta.desktop.sections.pos

/** Maps a row index of the orders table to the row's content type. */
class PosOrdersOrdersTableLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x3(
    private val contentType: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws; the result comes only from the contentType function given.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

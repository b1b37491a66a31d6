package az.noqta.desktop.sections.stock

/** Maps an item index to the content type of the item at that position. */
internal class StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x3(
    private val contentType: (ScLine) -> Any?,
    private val items: List<ScLine>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; items returning the same type can reuse each other's
     * composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

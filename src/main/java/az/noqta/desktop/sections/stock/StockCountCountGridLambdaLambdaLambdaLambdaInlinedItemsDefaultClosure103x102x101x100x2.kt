package az.noqta.desktop.sections.stock

/** Maps an item index to the key of the item at that position. */
internal class StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x2(
    private val key: (ScLine) -> Any,
    private val items: List<ScLine>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the lookup throws; keys should be unique across
     * the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

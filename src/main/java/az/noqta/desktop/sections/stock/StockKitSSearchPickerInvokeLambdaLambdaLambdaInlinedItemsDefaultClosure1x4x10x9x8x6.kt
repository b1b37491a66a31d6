package az.noqta.desktop.sections.stock

// Maps a row index to the key of the item at that index.
class StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside the items list; the key function decides row identity.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

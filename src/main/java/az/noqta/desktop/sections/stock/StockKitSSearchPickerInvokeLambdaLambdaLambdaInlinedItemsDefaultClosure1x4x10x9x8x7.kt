package az.noqta.desktop.sections.stock

// Maps a row index to the content type of the item at that index.
class StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index bounds as the key lookup; items must match the rendered count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

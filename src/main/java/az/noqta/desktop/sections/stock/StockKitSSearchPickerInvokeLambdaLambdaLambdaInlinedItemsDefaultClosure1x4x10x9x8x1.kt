package az.noqta.desktop.sections.stock

/** Default `contentType` of `items(List)`: every item has no content type. */
object StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x1 : (Any?) -> Any? {
    /**
     * Returning null for every item lets rows share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}

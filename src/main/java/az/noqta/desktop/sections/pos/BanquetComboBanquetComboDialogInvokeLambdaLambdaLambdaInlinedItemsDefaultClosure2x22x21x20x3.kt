package az.noqta.desktop.sections.pos

/**
 * Maps an item index to the content type of the item at that index.
 */
class BanquetComboBanquetComboDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x22x21x20x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be valid for items. The content type is worked out from the item at that position
     * on every call.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

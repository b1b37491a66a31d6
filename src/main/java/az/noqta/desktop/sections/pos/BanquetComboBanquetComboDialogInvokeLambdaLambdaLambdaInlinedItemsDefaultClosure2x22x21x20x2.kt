package az.noqta.desktop.sections.pos

/**
 * Maps an item index to the key of the item at that index.
 */
class BanquetComboBanquetComboDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x22x21x20x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws. The key comes from the item, not the
     * index.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}

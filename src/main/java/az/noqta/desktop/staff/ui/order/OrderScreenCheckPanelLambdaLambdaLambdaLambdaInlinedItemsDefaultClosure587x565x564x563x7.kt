package az.noqta.desktop.staff.ui.order

/**
 * Maps an index to contentType(items[index]), which may be null; an out-of-range index throws.
 */
class OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

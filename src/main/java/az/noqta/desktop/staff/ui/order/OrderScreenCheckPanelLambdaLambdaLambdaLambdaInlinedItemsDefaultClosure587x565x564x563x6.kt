package az.noqta.desktop.staff.ui.order

/**
 * Maps an index to key(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
class OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

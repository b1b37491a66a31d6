package az.noqta.desktop.staff.ui.order

/**
 * Ignores its argument and always returns null, for any item.
 */
object OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x5 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * Ignores its argument and always returns null, for any item.
 */
package az.noqta.desktop.staff.ui.order

object OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * Supplies a key function that returns null for any item.
 */
package az.noqta.desktop.staff.ui.hall

object HallScreenOpenOrdersListLambdaLambdaLambdaInlinedItemsDefaultClosure156x155x154x1 : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}

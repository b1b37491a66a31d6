/*
 * Turns a list index into a key by applying the key function to items[index]; an out-of-range
 * index throws.
 */
package az.noqta.desktop.staff.ui.hall

class HallScreenOpenOrdersListLambdaLambdaLambdaInlinedItemsDefaultClosure156x155x154x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

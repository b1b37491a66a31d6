/*
 * Turns a list index into a content type by applying contentType to items[index]; an index outside
 * the list throws IndexOutOfBoundsException.
 */
package az.noqta.desktop.staff.ui.hall

class HallScreenOpenOrdersListLambdaLambdaLambdaInlinedItemsDefaultClosure156x155x154x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

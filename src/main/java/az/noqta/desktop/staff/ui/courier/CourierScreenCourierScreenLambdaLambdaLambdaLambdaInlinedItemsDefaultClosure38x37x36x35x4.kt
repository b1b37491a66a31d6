/*
 * Maps an index to the content type that contentType returns for the item at that index in items.
 */
package az.noqta.desktop.staff.ui.courier

class CourierScreenCourierScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure38x37x36x35x4(
    internal val contentType: (item: Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to a key by applying key to items[index].
 */
package az.noqta.desktop.staff.ui.courier

class CourierScreenCourierScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure38x37x36x35x2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items fails with an exception.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

package az.noqta.desktop.staff.ui.courier

/**
 * Key function that ignores its argument and always returns null.
 */
object CourierScreenCourierScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure38x37x36x35x1 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

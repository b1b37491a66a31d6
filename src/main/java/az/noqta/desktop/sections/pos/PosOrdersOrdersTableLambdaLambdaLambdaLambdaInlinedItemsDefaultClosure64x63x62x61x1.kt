package az.noqta.desktop.sections.pos

/** Default content type of the orders table rows: none. */
object PosOrdersOrdersTableLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x1 : (Any?) -> Any? {
    /**
     * Every row gets the same null content type, whatever item is passed.
     */
    override fun invoke(p1: Any?): Any? = null
}

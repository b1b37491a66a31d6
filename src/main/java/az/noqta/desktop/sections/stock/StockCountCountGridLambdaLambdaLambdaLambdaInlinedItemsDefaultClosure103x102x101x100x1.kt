package az.noqta.desktop.sections.stock

/** Default content type of the grid's items: none. */
object StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x1 : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}

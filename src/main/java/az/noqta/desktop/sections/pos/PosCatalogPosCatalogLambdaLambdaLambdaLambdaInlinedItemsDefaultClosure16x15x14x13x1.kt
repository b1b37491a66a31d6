/*
 * Function that ignores its argument and always returns null.
 */
package az.noqta.desktop.sections.pos


object PosCatalogPosCatalogLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure16x15x14x13x1 : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}

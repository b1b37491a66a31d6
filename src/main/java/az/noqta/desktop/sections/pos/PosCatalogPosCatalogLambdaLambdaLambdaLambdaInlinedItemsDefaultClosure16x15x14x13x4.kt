/*
 * Maps a position to the content type that contentType computes for the item there.
 */
package az.noqta.desktop.sections.pos


class PosCatalogPosCatalogLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure16x15x14x13x4(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = contentType(items[it])
}

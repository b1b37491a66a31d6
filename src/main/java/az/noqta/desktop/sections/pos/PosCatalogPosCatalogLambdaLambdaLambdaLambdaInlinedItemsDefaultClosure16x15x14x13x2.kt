/*
 * Maps a grid position to the key computed by key for the item there.
 */
package az.noqta.desktop.sections.pos


class PosCatalogPosCatalogLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure16x15x14x13x2(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(it: Int): Any? = key(items[it])
}

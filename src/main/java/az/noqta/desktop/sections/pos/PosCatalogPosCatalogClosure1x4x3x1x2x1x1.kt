/*
 * Click handler that adds the captured menu item to the engine.
 */
package az.noqta.desktop.sections.pos

import kotlin.Unit

internal class PosCatalogPosCatalogClosure1x4x3x1x2x1x1(
    val engine: PosEngine,
    val item: MenuItem,
) : Function0<Unit> {
  override fun invoke() {
    engine.addItem(item)
  }
}

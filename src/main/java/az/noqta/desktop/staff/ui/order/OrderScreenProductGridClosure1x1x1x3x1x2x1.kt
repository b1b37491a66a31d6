/*
 * Stateless shared function object that maps a lunch item to its display text.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.remote.LunchItemDto

/** Lunch item label — the item's [LunchItemDto.displayTitle]. */
internal object OrderScreenProductGridClosure1x1x1x3x1x2x1 : (LunchItemDto) -> CharSequence {
    override fun invoke(it: LunchItemDto): CharSequence = it.displayTitle()
}

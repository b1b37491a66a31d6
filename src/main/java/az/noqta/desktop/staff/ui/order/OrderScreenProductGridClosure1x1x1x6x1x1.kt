package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.remote.ComboItemDto

/** Combo item label — the item's [ComboItemDto.displayTitle]. */
internal object OrderScreenProductGridClosure1x1x1x6x1x1 : (ComboItemDto) -> CharSequence {
    /**
     * Stateless, so one shared object serves every combo item label.
     */
    override fun invoke(it: ComboItemDto): CharSequence = it.displayTitle()
}

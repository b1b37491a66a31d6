package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.ComboItemDto

/** Combo item label with its surcharge appended when there is one. */
internal object OrderScreenProductGridClosure1x1x1x6x5x2x1 : (ComboItemDto) -> CharSequence {
    /**
     * A zero or negative extra adds nothing; for example, extra 1.5 appends " +" and
     * formatAzn(1.5).
     */
    override fun invoke(it: ComboItemDto): CharSequence =
        it.displayTitle() +
            if (it.extra > 0.0) " +${formatAzn(it.extra)}" else ""
}

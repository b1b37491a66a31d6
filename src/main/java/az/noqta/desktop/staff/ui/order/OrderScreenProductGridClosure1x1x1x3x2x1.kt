package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.remote.BizLunchDto

/** Click on a lunch tile → hand the lunch to [onLunch]. */
internal class OrderScreenProductGridClosure1x1x1x3x2x1(
    private val onLunch: (BizLunchDto) -> Unit,
    private val lunch: BizLunchDto,
) : () -> Unit {
    /**
     * Captures one lunch per tile, so each tile passes its own lunch to onLunch.
     */
    override fun invoke() { onLunch(lunch) }
}

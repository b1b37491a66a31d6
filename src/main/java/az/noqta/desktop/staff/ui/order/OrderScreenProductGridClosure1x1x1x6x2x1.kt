package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.remote.ComboDto

/** Click on a combo tile → hand the combo to [onCombo]. */
internal class OrderScreenProductGridClosure1x1x1x6x2x1(
    private val onCombo: (ComboDto) -> Unit,
    private val combo: ComboDto,
) : () -> Unit {
    /**
     * Captures one combo per tile, so each tile passes its own combo to onCombo.
     */
    override fun invoke() { onCombo(combo) }
}

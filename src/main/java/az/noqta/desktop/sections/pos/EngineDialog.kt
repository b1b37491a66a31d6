/*
 * Closed set of dialog kinds, so a when over them can be exhaustive; every case except Variants
 * carries its lunch, combo or menu item.
 */
package az.noqta.desktop.sections.pos

sealed class EngineDialog {
    data class LunchD(val lunch: Lunch) : EngineDialog()
    data class BanquetD(val combo: Combo, val edit: Int? = null) : EngineDialog()
    data class ComboD(val combo: Combo) : EngineDialog()
    data class Weight(val item: MenuItem) : EngineDialog()
    data class Mods(val item: MenuItem) : EngineDialog()
    data class Serial(val item: MenuItem) : EngineDialog()
    data object Variants : EngineDialog()
}

/*
 * Binds the ingredient list so each tech-card line maps to its cost, or null.
 */
package az.noqta.desktop.sections.menu

internal class MenuTechCardMenuTechCardSheetClosure3x1x1(private val ings: List<MIng>) : (TcLine) -> Double? {
    override fun invoke(line: TcLine): Double? = menuTechCardSheetLineCost(ings, line)
}

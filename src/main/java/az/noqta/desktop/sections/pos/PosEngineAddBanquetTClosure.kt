/*
 * Maps a banquet dish id to its title in the engine's current language, or "#id" when it is not on
 * the menu.
 */
package az.noqta.desktop.sections.pos

internal class PosEngineAddBanquetTClosure(
    private val names: Map<String, MenuItem>,
    private val engine: PosEngine
) : (Int) -> String {
    override fun invoke(cnt: Int): String = PosEngine.addBanquetShown(names, engine, cnt)
}

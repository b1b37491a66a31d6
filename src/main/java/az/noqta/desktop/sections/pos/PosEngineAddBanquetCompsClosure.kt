/*
 * Maps a banquet dish id to its name, trying Azerbaijani first and falling back to "#id".
 */
package az.noqta.desktop.sections.pos

internal class PosEngineAddBanquetCompsClosure(
    private val names: Map<String, MenuItem>
) : (Int) -> String {
    override fun invoke(cnt: Int): String = PosEngine.addBanquetAz(names, cnt)
}

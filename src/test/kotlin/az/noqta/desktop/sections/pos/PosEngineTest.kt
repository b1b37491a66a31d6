/*
 * A note keyed with modKey(second, 1), the line at index 1, must still reach itemsJson after
 * removeMod(0) moves that line to index 0, so notes follow their line rather than its position.
 */
package az.noqta.desktop.sections.pos

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PosEngineTest {
    @Test fun `a weighed line's note stays with it when a line before it is removed`() {
        val engine = PosEngine(1, "dine_in")
        val second = ModPick("7", emptyList(), "500 q", 10.0, 1, 500)
        engine.modCart = listOf(ModPick("7", emptyList(), "300 q", 6.0, 1, 300), second)
        engine.notes = mapOf(engine.modKey(second, 1) to "az duz")
        engine.removeMod(0)
        assertTrue("az duz" in engine.itemsJson(), engine.itemsJson())
    }
}

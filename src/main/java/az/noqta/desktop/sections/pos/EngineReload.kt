/*
 * Clears the engine's loading and error state, then awaits a fresh load.
 */
package az.noqta.desktop.sections.pos

class EngineReload(private val engine: PosEngine) {
    suspend fun execute() {
        engine.loading = true
        engine.error = null
        engine.load()
    }
}

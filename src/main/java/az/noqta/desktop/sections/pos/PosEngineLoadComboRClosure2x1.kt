/*
 * Async block for PosEngine.load that requests panel/combo-list for the engine's branch with
 * banquet set to 1. load keeps only entries flagged available.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

/** Filialın banket kombo siyahısı. */
internal class PosEngineLoadComboRClosure2x1(
    private val engine: PosEngine
) : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult =
        Api.get("panel/combo-list", mapOf("branch_id" to engine.branchId, "banquet" to 1))
}

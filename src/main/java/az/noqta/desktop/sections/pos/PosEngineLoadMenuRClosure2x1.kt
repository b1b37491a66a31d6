/*
 * Async block for PosEngine.load that fetches the branch's menu list. load keeps only in-stock
 * rows and stores an Err message as the engine error.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class PosEngineLoadMenuRClosure2x1(
    private val engine: PosEngine
) : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult =
        Api.get(
            "panel/menu-list",
            mapOf("branch_id" to engine.branchId)
        )
}

/*
 * Async block for PosEngine.load that fetches all modifier groups, which load then indexes by id
 * into modGroups.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class PosEngineLoadModRClosure2x1 : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult = Api.get("panel/modgroup-list")
}

/*
 * Async block for PosEngine.load that fetches the whole category list, with no branch parameter.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class PosEngineLoadCatRClosure2x1 : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult = Api.get("panel/category-list")
}

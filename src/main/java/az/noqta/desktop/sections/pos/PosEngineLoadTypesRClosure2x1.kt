/*
 * Async block for PosEngine.load that fetches the branch's order-type config, which load turns
 * into orderTypes and so into pricePct.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

/** Filialın sifariş növləri konfiqurasiyası. */
internal class PosEngineLoadTypesRClosure2x1(
    private val engine: PosEngine
) : suspend (CoroutineScope) -> ApiResult {
    override suspend fun invoke(scope: CoroutineScope): ApiResult =
        Api.get("panel/ordertype-config-get", mapOf("branch_id" to engine.branchId))
}

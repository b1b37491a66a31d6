/*
 * Async block for PosEngine.load that uses getWhole, so load can read section_title from the
 * envelope root as well as the lunch list.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiEnvelope
import kotlinx.coroutines.CoroutineScope

/** Biznes nahar qrupları. */
internal class PosEngineLoadLunchRClosure2x1(
    private val engine: PosEngine
) : suspend (CoroutineScope) -> ApiEnvelope {
    override suspend fun invoke(scope: CoroutineScope): ApiEnvelope =
        Api.getWhole("panel/bizlunch-list", mapOf("branch_id" to engine.branchId))
}

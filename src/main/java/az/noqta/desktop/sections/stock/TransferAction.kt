/*
 * Wraps one transfer action as a suspend closure that sends it to the server only when invoked.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

// ── API ──────────────────────────────────────────────────────────────────────

internal class TransfersTransfersScreenActClosure1x1(
    private val t: Transfer,
    private val action: String,
) : suspend () -> ApiResult {
    /**
     * Posts the transfer id and the action string as a map body to panel/transfer-action.
     */
    override suspend fun invoke(): ApiResult =
        Api.post("panel/transfer-action", mapOf("id" to t.id, "action" to action))
}

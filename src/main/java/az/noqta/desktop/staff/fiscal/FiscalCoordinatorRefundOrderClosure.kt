/*
 * Branches on the run result: Done with ok true succeeds, Done with ok false or null fails, and
 * Failed fails without an outcome.
 */
package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.core.tr

import kotlinx.coroutines.CoroutineScope

/**
 * Refund of a paid order: publishes [FiscalUiState.Running], runs the refund,
 * then publishes the resulting state and emits an event.
 */
internal class FiscalCoordinatorRefundOrderClosure(
    private val orderId: String,
    private val branchId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FiscalCoordinator.publish(orderId, FiscalUiState.Running)
        // Passes the action name, branch and order; the result is Done with an outcome or Failed
        // with a message.
        when (val r = FiscalCoordinator.run("refund", branchId, orderId)) {
            is RunResult.Done ->
                if (r.outcome.ok == true) {
                    FiscalCoordinator.publish(orderId, FiscalUiState.Ok(r.outcome))
                    // A missing doc_number shows as "?" in the event.
                    FiscalCoordinator._events.tryEmit(
                        tr("fiscal_event_refund_issued", r.outcome.doc_number ?: "?")
                    )
                } else {
                    // A null or blank message falls back to the generic localized refund-failure
                    // text.
                    val msg = r.outcome.message?.takeIf { it.isNotBlank() }
                        ?: tr("fiscal_refund_failed_generic")
                    // Only status "uncertain" marks the failure uncertain; any other status,
                    // including null, counts as definite.
                    FiscalCoordinator.publish(
                        orderId,
                        FiscalUiState.Failed(msg, r.outcome.status == "uncertain")
                    )
                    FiscalCoordinator._events.tryEmit(tr("fiscal_event_refund_failed", msg))
                }
            is RunResult.Failed -> {
                FiscalCoordinator.publish(orderId, FiscalUiState.Failed(r.message, r.uncertain))
                FiscalCoordinator._events.tryEmit(tr("fiscal_event_refund_unconfirmed", r.message))
            }
        }
    }
}

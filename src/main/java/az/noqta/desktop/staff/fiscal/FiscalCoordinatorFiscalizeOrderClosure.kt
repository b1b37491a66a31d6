package az.noqta.desktop.staff.fiscal

import kotlinx.coroutines.CoroutineScope

/**
 * Post-payment fiscalize task. [requested] tells whether fiscalization was
 * asked for at payment.
 */
internal class FiscalCoordinatorFiscalizeOrderClosure(
    private val orderId: String,
    private val branchId: Int,
    private val requested: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the work is handed straight to the coordinator, passing requested
     * through unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        FiscalCoordinator.fiscalizeNow(orderId, branchId, requested)
    }
}

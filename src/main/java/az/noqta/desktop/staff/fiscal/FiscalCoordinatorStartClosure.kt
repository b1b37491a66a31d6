package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.core.PlanStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Endless background loop: waits up to 30 s for a kick (or the timeout), then,
 * when online, drains the queue and runs the auto pass. Each pass is guarded so
 * one failing tick never ends the loop.
 */
internal class FiscalCoordinatorStartClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // A timeout yields null and is ignored, so a pass runs at least every 30000 ms even
            // without a kick.
            withTimeoutOrNull(30000L) { FiscalCoordinator.kick.receive() }
            try {
                // Passes run only with internet and while the plan has no "fiscal" tab entry.
                if (FiscalCoordinator.hasInternet() && PlanStore.info.tabs["fiscal"] == null) {
                    FiscalCoordinator.drainQueue()
                    val b = FiscalCoordinator.autoBranchId
                    if (b != null && FiscalCoordinator.autoFiscalOnline) {
                        FiscalCoordinator.autoFiscalizeOnline(b)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                System.err.println("FiscalCoordinator: auto pass failed: $e")
            }
        }
    }
}

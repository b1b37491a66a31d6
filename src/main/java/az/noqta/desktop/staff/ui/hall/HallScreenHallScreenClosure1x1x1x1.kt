package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.RealtimeClient
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto
import az.noqta.desktop.staff.hub.HubLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Zal məlumatını yaşadan döngü: realtime eventinə əsaslı yenilənmə üstəgəl
 * dövri poll (hub varsa 4 san, realtime işləyirsə 30 san, əks halda 8 san).
 */
internal class HallScreenHallScreenClosure1x1x1x1(
    private val loadMutex: Mutex,
    private val branchId: Int?,
    private val repo: Repository,
    private val tablesState: MutableState<List<TableDto>>,
    private val hallState: MutableState<HallInfoDto?>,
    private val ordersState: MutableState<List<OrderDto>>,
    private val doneUnpaidState: MutableState<List<OrderDto>>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The first load happens at once in the loop, not waiting for an event.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Real-time: every event from the stream triggers a reload; a "down" event
        // only marks the stream as unavailable.
        var realtimeUp = false
        // The collector runs in the caller's scope, so it stops when that scope is cancelled; the
        // poll loop below never ends on its own.
        scope.launch {
            RealtimeClient.events(branchId)
                .conflate()
                .collect { event ->
                    realtimeUp = (event != "down")
                    if (event == "down") return@collect
                    // With conflate, events arriving during this wait or a reload collapse to the
                    // latest one, so a burst causes at most one extra reload.
                    delay(250) // tiny debounce — sakit, amma canlı
                    loadMutex.withLock {
                        loadHallData(branchId, repo, tablesState, hallState, ordersState, doneUnpaidState, errorState, loadingState)
                    }
                }
        }
        while (true) {
            // Same mutex the event-driven reload takes — so the periodic poll and an
            // event reload can never interleave their writes into tablesState.
            loadMutex.withLock {
                loadHallData(branchId, repo, tablesState, hallState, ordersState, doneUnpaidState, errorState, loadingState)
            }
            // Poll interval:
            //   • local hub detected      → 4s
            //   • real-time stream up     → 30s
            //   • otherwise               → 8s
            val baseMs = when {
                HubLocator.current() != null -> 4_000L
                realtimeUp -> 30_000L
                else -> 8_000L
            }
            // The hub check runs before realtimeUp, so with a hub found the poll stays at 4s even
            // while the stream is up; realtimeUp only lengthens the wait when no hub is found.
            delay(baseMs)
        }
    }
}

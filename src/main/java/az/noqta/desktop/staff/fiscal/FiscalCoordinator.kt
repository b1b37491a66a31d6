package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.FiscalStepResult
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fiscal receipts through a backend-driven protocol: the backend answers
 * every step either with a relay instruction or with the final outcome.
 * This client only executes each relay hop on the LAN and posts the reply
 * back, retrying that post up to 4 times, 2 s apart.
 *
 * Orders that cannot be fiscalized right now are parked in a durable
 * on-disk queue and drained later.
 *
 * Plain object: one shared process scope, per-order state as a
 * map StateFlow, one-shot events as SharedFlow.
 */
object FiscalCoordinator {

    // A single job failing must not cancel the supervisor's children.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val repository: Repository get() = StaffNet.repository

    private val _states = MutableStateFlow<Map<String, FiscalUiState>>(emptyMap())
    val states: StateFlow<Map<String, FiscalUiState>> = _states.asStateFlow()

    /**
     * trySend and tryEmit never suspend. With no subscriber the event is dropped, and with
     * subscribers lagging more than 8 behind, tryEmit fails and the event is lost.
     */
    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    // Backend fiscal status per branch, cached for STATUS_TTL_MS.
    private data class CachedStatus(val at: Long, val enabled: Boolean, val selective: Boolean)
    private val statusCache = ConcurrentHashMap<Int, CachedStatus>()
    private const val STATUS_TTL_MS = 60_000L

    /** An order parked for a later attempt — see [queued]. */
    internal data class Queued(
        val branchId: Int,
        val orderId: String,
        /** epoch ms when queued — drives the 7-day abandonment window */
        val at: Long,
        /** null = no flag stored; drained as requested */
        val print: Boolean? = null,
    )

    private val queueFile by lazy {
        File(az.noqta.desktop.core.AppDirs.data, "fiscal_queue.json")
    }

    // Guards the on-disk queue — enqueue/dequeue run on concurrent coroutines.
    private val lock = Any()
    private val gson = Gson()

    /**
     * Durable retry queue, one entry per order. A missing or unreadable
     * file reads as empty.
     */
    private fun queued(): List<Queued> = synchronized(lock) {
        val raw = runCatching { gson.fromJson<List<Queued>>(queueFile.readText(), FiscalCoordinatorQueuedClosure1x1x1().type) }
        val all: List<Queued> = raw.getOrNull() ?: emptyList()
        all.sortedWith(FiscalCoordinatorQueuedLambdaInlinedSortedByClosure3x1())
    }

    private fun writeQueue(list: List<Queued>): Result<Unit> = synchronized(lock) {
        // A failed write is returned as a Result and not thrown; callers here ignore it, so the
        // in-memory decision and the file can disagree.
        runCatching { queueFile.writeText(gson.toJson(list)) }
    }

    /**
     * Reads and writes under the same lock so concurrent enqueue and dequeue can't lose each
     * other's update. The JVM lock is re-entrant, so the nested queued() and writeQueue() calls
     * don't deadlock.
     */
    private fun enqueue(branchId: Int, orderId: String, requested: Boolean): Result<Unit> = synchronized(lock) {
        // Replaces any earlier entry for the order, so the queue holds at most one entry per
        // order.
        val next = queued().filterNot { it.orderId == orderId } +
            Queued(branchId, orderId, System.currentTimeMillis(), requested)
        writeQueue(next)
    }

    private fun dequeue(orderId: String): Result<Unit> = synchronized(lock) {
        val next = queued().filterNot { it.orderId == orderId }
        writeQueue(next)
    }

    val queuedCount: Int get() = queued().size

    internal fun hasInternet() = az.noqta.desktop.staff.data.NetworkMonitor.isOnline.value

    /**
     * Retries the queued orders one after another while online. Entries
     * older than 7 days are dropped instead.
     */
    internal suspend fun drainQueue() {
        // Iterates a snapshot taken once; entries queued or removed during the drain are seen on
        // the next drain.
        for (q in queued()) {
            if (!hasInternet()) return // offline again — next kick
            // The 7-day window is measured from the latest enqueue, because re-queuing replaces
            // the entry with a fresh timestamp.
            if (System.currentTimeMillis() - q.at > 7L * 24 * 60 * 60 * 1000) {
                dequeue(q.orderId) // too old — abandon
                continue
            }
            // Entries with no stored print flag count as requested; only an explicit false means
            // unrequested.
            fiscalizeNow(q.orderId, q.branchId, requested = q.print != false, fromQueue = true)
        }
    }

    // Wake-up signal for the background loop — CONFLATED so repeated
    // kicks coalesce into one.
    internal val kick = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    // Branch for automatic online fiscalization; set by configureAuto.
    @Volatile internal var autoBranchId: Int? = null

    private var started = false

    /** Sets the branch for automatic online fiscalization and wakes the loop if the setting is on. */
    fun configureAuto(branchId: Int?) {
        autoBranchId = branchId
        // Wakes the loop only when a branch is set and the per-device auto setting is on.
        if (branchId != null && autoFiscalOnline) kick.trySend(Unit)
    }

    /** Wakes the background loop. */
    fun pokeAuto() {
        kick.trySend(Unit)
    }

    @Synchronized
    fun start() {
        // Guarded by @Synchronized, so only one background loop is launched however often start is
        // called.
        if (started) return
        started = true
        scope.launch(block = FiscalCoordinatorStartClosure())
    }

    /**
     * Is fiscal mode enabled for this branch? The backend status is
     * fetched at most once per [STATUS_TTL_MS] unless [force] is set;
     * a successful answer is also stored in Prefs.
     */
    suspend fun isEnabled(branchId: Int, force: Boolean = false): Boolean {
        val hit = statusCache[branchId]
        val now = System.currentTimeMillis()
        // force bypasses only the cache read; a successful answer still refreshes the cache.
        if (hit != null && !force && now - hit.at < STATUS_TTL_MS) return hit.enabled
        return when (val r = repository.fiscalStatus(branchId)) {
            is ApiResult.Success -> {
                // Enabled requires both configured and enabled to be true; null counts as false.
                val enabled = r.data.configured == true && r.data.enabled == true
                val selective = r.data.fiscal_mode == "selective"
                statusCache[branchId] = CachedStatus(now, enabled, selective)
                az.noqta.desktop.core.Prefs.put("fiscal_enabled_$branchId", enabled)
                az.noqta.desktop.core.Prefs.put("fiscal_selective_$branchId", selective)
                enabled
            }
            is ApiResult.Error -> {
                // Fall back to the last stored answer.
                az.noqta.desktop.core.Prefs.bool("fiscal_enabled_$branchId", false)
            }
        }
    }

    /** The cached selective flag, without triggering a fetch */
    fun selectiveCached(branchId: Int): Boolean =
        statusCache[branchId]?.selective
            ?: az.noqta.desktop.core.Prefs.bool("fiscal_selective_$branchId", false)

    /** Enabled AND in selective mode */
    suspend fun isSelective(branchId: Int): Boolean =
        isEnabled(branchId) && selectiveCached(branchId)

    /** Drops a branch's cached status so the next check refetches it. */
    fun invalidate(branchId: Int) { statusCache.remove(branchId) }

    /** Per-device setting: fiscalize pending online orders automatically. Default off. */
    var autoFiscalOnline: Boolean
        get() = az.noqta.desktop.core.Prefs.bool("fiscal_auto_online", false)
        set(v) {
            az.noqta.desktop.core.Prefs.put("fiscal_auto_online", v)
            if (v) pokeAuto()
        }

    /** Fiscalizes an order in the background; returns immediately. */
    fun fiscalizeOrder(orderId: String, branchId: Int, requested: Boolean = true) {
        scope.launch(block = FiscalCoordinatorFiscalizeOrderClosure(orderId, branchId, requested))
    }

    /** Fiscalizes every order the backend lists as pending online for the branch. */
    internal suspend fun autoFiscalizeOnline(branchId: Int) {
        if (!isEnabled(branchId)) return
        val pending = (repository.fiscalOnlinePending(branchId) as? ApiResult.Success)?.data
            ?: return
        for (orderId in pending) {
            fiscalizeNow(orderId, branchId)
        }
    }

    /**
     * Fiscalizes one order now, or queues it when offline. [fromQueue]
     * marks a retry from the queue; those don't emit the "queued" event again.
     */
    internal suspend fun fiscalizeNow(orderId: String, branchId: Int, requested: Boolean = true, fromQueue: Boolean = false) {
        // Offline: use the last stored answer, assuming enabled if none.
        val enabled = if (hasInternet()) isEnabled(branchId)
                      else az.noqta.desktop.core.Prefs.bool("fiscal_enabled_$branchId", true)
        if (!enabled) {
            // A queued order is dropped only when the disabled answer came from the backend, not
            // from the offline fallback.
            if (fromQueue && hasInternet()) dequeue(orderId)
            return
        }
        // Selective mode: only explicitly requested orders are fiscalized.
        if (!requested && selectiveCached(branchId)) {
            if (fromQueue) dequeue(orderId)
            return
        }
        // An order already running is skipped, so a queue drain and an auto pass can't fiscalize
        // it twice at once. The check and the Running publish are not atomic.
        if (_states.value[orderId] is FiscalUiState.Running) return

        if (!hasInternet()) {
            enqueue(branchId, orderId, requested)
            val msg = tr("fiscal_queued")
            publish(orderId, FiscalUiState.Failed(msg, false))
            if (!fromQueue) _events.tryEmit(msg)
            return
        }

        publish(orderId, FiscalUiState.Running)
        val r = run("sale", branchId, orderId, fiscalPrint = true)
        when (r) {
            is RunResult.Done -> {
                // Any finished outcome, success or failure, removes the order from the queue.
                dequeue(orderId)
                val o = r.outcome
                if (o.ok == true) {
                    publish(orderId, FiscalUiState.Ok(o))
                    _events.tryEmit(tr("fiscal_event_issued", o.doc_number ?: "?"))
                } else {
                    // A finished but failed issuance is not retried.
                    val msg = o.message?.takeIf { it.isNotBlank() } ?: tr("fiscal_receipt_failed_generic")
                    publish(orderId, FiscalUiState.Failed(msg, o.status == "uncertain"))
                    _events.tryEmit(tr("fiscal_event_failed", msg))
                }
            }
            is RunResult.Failed -> {
                // The backend refused because the order was not requested. Dropping it from the
                // queue stops it from being retried forever.
                if (r.code == "fiscal_not_requested") {
                    dequeue(orderId)
                    // The backend runs this branch in selective mode — remember it.
                    statusCache[branchId]?.let {
                        statusCache[branchId] = it.copy(selective = true)
                    }
                    az.noqta.desktop.core.Prefs.put("fiscal_selective_$branchId", true)
                    publish(orderId, FiscalUiState.NotRequested)
                } else if (!r.uncertain && (!hasInternet() || orderId.startsWith("h"))) {
                    enqueue(branchId, orderId, requested)
                    val msg = tr("fiscal_queued")
                    publish(orderId, FiscalUiState.Failed(msg, false))
                    if (!fromQueue) _events.tryEmit(msg)
                } else {
                    if (fromQueue) dequeue(orderId)
                    publish(orderId, FiscalUiState.Failed(r.message, r.uncertain))
                    _events.tryEmit(tr("fiscal_event_unconfirmed", r.message))
                }
            }
        }
    }

    /** Refunds an order's fiscal receipt in the background; returns immediately. */
    fun refundOrder(orderId: String, branchId: Int) {
        scope.launch(block = FiscalCoordinatorRefundOrderClosure(orderId, branchId))
    }

    internal fun publish(orderId: String, state: FiscalUiState) {
        // Copy-and-replace of the whole map is not atomic; concurrent publishes can drop one
        // update.
        _states.value = _states.value + (orderId to state)
    }

    /**
     * Runs one fiscal operation: start it on the backend, then execute each
     * relay step on the LAN and post its reply until the backend is done.
     * At most 20 relay steps; each reply post is tried up to 4 times.
     * [onStep] receives the path of each relay target.
     */
    suspend fun run(
        op: String,
        branchId: Int?,
        orderId: String? = null,
        amountQep: Int? = null,
        parentFiscalId: String? = null,
        fiscalPrint: Boolean = false,
        onStep: ((String) -> Unit)? = null,
    ): RunResult {
        var next = repository.fiscalStart(op, branchId, orderId, amountQep, parentFiscalId, fiscalPrint)
        // Counts relay requests already executed on the LAN. Once any went out, a failure is
        // reported as uncertain, because the device may have acted on it.
        var sent = 0
        var guard = 0
        while (true) {
            when (val result = next) {
                is ApiResult.Error -> return RunResult.Failed(result.message, sent > 0, result.code)
                is ApiResult.Success -> {
                    val step = result.data
                    if (step.state == "done") {
                        return step.outcome?.let { RunResult.Done(it) }
                            ?: RunResult.Failed(tr("fiscal_err_no_outcome"), sent > 0)
                    }
                    val relay = step.relay
                    val docId = step.doc_id
                    val seq = step.seq
                    // A relay step is acted on only when doc_id and seq are both present; any
                    // other non-"done" state ends the run as unexpected instead of looping on the
                    // same answer.
                    if (step.state == "relay" && relay != null && docId != null && seq != null) {
                        // Counts relay hops, not reply posts, so 20 hops each retried 4 times
                        // means at most 80 step posts after the start call.
                        if (++guard > 20) return RunResult.Failed(tr("fiscal_err_too_many"), sent > 0)
                        onStep?.invoke(
                            (relay.url ?: "").substringAfter("://").substringAfter('/').ifBlank { "/" }
                        )
                        val reply = LanRelay.execute(relay)
                        sent++
                        var posted: ApiResult<FiscalStepResult> = ApiResult.Error(tr("error_no_connection"))
                        // Only the post back to the backend is retried. The LAN hop is executed
                        // once per step, so a lost post never repeats a device request. Worst case
                        // for one step: 4 attempts with 3 waits of 2 s, 6 s of delay.
                        for (attempt in 1..4) {
                            posted = repository.fiscalStep(docId, seq, reply.status, reply.body, reply.error ?: "")
                            if (posted is ApiResult.Success || attempt == 4) break
                            delay(2000L)
                        }
                        next = posted
                    } else {
                        return RunResult.Failed(tr("fiscal_err_unexpected"), sent > 0)
                    }
                }
            }
        }
    }

}

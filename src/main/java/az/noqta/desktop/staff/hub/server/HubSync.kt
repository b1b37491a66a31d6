package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.Backend
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field-level sync of the local order book against the cloud via
 * `panel/hub-sync`:
 *
 *  - PUSH: dirty rows, whitelisted fields only; the full field set for
 *    rows without a cloud id, changed fields for the rest.
 *  - PULL: orders changed since the server cursor are merged into the
 *    local cache, but never over a field this device is dirty on.
 *  - RECONCILE: the server's active_ids prune stale local rows and
 *    request unseen orders on the next round.
 */
class HubSync(
    private val store: HubStore,
    internal val branchId: Int,
    private val token: () -> String?,
    private val lanAddress: () -> String?,
    internal val cloudBase: String = Backend.url("https://cloud.example/"),
    /** Optional realtime event source, launched alongside the sync loop. */
    private val realtime: ((branch: Int, token: suspend (branch: Int) -> String?) -> Flow<String>)? = null,
) {

    /** Resolves the realtime token URL for [branch] on the IO dispatcher. */
    internal suspend fun rtTokenUrl(branch: Int): String? {
        val t = token() ?: return null
        return withContext(Dispatchers.IO, HubSyncRtTokenUrlClosure2(this, branch, t))
    }
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val mutex = Mutex()
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null
    private var rtJob: Job? = null

    data class Status(
        val online: Boolean = false,
        val lastSyncAt: Long = 0L,
        val pending: Int = 0,
        val lastError: String? = null,
    )

    private val _status = MutableStateFlow(Status(pending = store.pendingCount()))
    val status: StateFlow<Status> = _status

    @Volatile var cloudOnline: Boolean = true
        private set

    fun start(scope: CoroutineScope) {
        // Cancelling any earlier jobs first means a repeated start never runs two loops.
        rtJob?.cancel()
        rtJob = realtime?.let { src -> scope.launch(block = HubSyncStartClosure1x1(src, this)) }
        job?.cancel()
        job = scope.launch {
            var lastCacheRefresh = 0L
            while (true) {
                val ok = runOnce()
                // The cache refresh runs only after a successful round, at most once every 60 s.
                if (ok && System.currentTimeMillis() - lastCacheRefresh > 60_000) {
                    refreshCaches()
                    lastCacheRefresh = System.currentTimeMillis()
                }
                val wait = when {
                    !ok -> 5_000L
                    store.pendingCount() > 0 -> 3_000L
                    else -> 8_000L
                }
                // The wait ends early when wake receives a signal. Because the channel is
                // conflated, several pokes collapse into one extra round.
                withTimeoutOrNull(wait, HubSyncStartClosure2x1(this@HubSync))
            }
        }
    }

    fun stop() {
        rtJob?.cancel(); rtJob = null
        job?.cancel(); job = null
    }

    /** Wake the loop now. */
    fun poke() {
        _status.value = _status.value.copy(pending = store.pendingCount())
        wake.trySend(Unit)
    }

    fun markOffline() {
        cloudOnline = false
        _status.value = _status.value.copy(online = false)
        wake.trySend(Unit)
    }

    /** Resolve a device-local order id to its cloud id, waiting (up to
     *  20 s) if the order is still queued for first push. */
    fun cloudIdFor(publicId: String): Int? {
        // The fast path skips the wait when the order is already mapped.
        store.findOrder(publicId)?.let { if (it.cloudId != null) return it.cloudId }
        // This blocks the calling thread until the loop's next completed round signals, or 20 s
        // pass. The cloud id may still be null afterwards.
        runBlocking { withTimeoutOrNull(20_000L, HubSyncCloudIdForClosure2x1(this@HubSync)) }
        return store.findOrder(publicId)?.cloudId
    }

    /** One sync round. */
    suspend fun runOnce(): Boolean = mutex.withLock {
        withContext(Dispatchers.IO) { round() }
    }

    private fun round(): Boolean {
        val token = token() ?: return false
        val all = store.allOrders()

        // The 200-row cap bounds the request size. The remaining dirty rows are picked up by later
        // rounds, which the 3 s pending wait brings on sooner.
        val pushRows = all.filter { it.needsPush }.take(200)
        // Snapshot each row's rev before sending, so that applyPushOutcome can tell which rows
        // were edited during the request.
        val sentRev = pushRows.associate { it.localId to it.rev }
        val push = JSONArray()
        pushRows.forEach { o ->
            val item = JSONObject().put("uuid", o.localId).put("created", o.data.optString("created"))
            o.cloudId?.let { item.put("cloud_id", it) }
            if (o.deleted) {
                item.put("deleted", true)
            } else {
                val fields = JSONObject()
                // A new order (no cloud_id) ships all pushable and
                // create-only fields; later rounds ship only dirty
                // pushable ones.
                val shipKeys = if (o.cloudId == null) (PUSHABLE + CREATE_ONLY) else o.dirty.filter { it in PUSHABLE }.toSet()
                shipKeys.forEach { f -> if (o.data.has(f)) fields.put(f, o.data.get(f)) }
                item.put("fields", fields)
                // LWW stamps: ship the writer timestamp of every shipped
                // field (cloud clock = device stamp + session offset).
                // base = last cloud-acknowledged stamp from the previous
                // pull's field_ts.
                if (o.cloudId != null) {
                    val ts = o.data.optJSONObject("_hub_ts")
                    val base = o.data.optJSONObject("field_ts")
                    // With no offset stored yet (no successful round), stamps ship on the raw
                    // device clock.
                    val offset = store.get(KEY_OFFSET)?.toLongOrNull() ?: 0L
                    val tsOut = JSONObject(); val baseOut = JSONObject()
                    shipKeys.forEach { f ->
                        val t = ts?.optLong(f, 0L) ?: 0L
                        // A zero stamp means this device never wrote the field, so it is left out
                        // of ts. Every shipped field still gets a base entry, 0 when the cloud has
                        // acknowledged none.
                        if (t > 0) tsOut.put(f, t + offset)
                        baseOut.put(f, base?.optLong(f, 0L) ?: 0L)
                    }
                    if (tsOut.length() > 0) item.put("ts", tsOut).put("base", baseOut)
                }
            }
            push.put(item)
        }

        // Want: active cloud ids we hold no row for.
        val knownCloud = all.mapNotNull { it.cloudId }.toSet()
        // The want list holds active ids from the previous round's reconciliation, minus those a
        // pull has since filled. Only the first 300 are sent.
        val want = (store.get(KEY_WANT) ?: "").split(",")
            .mapNotNull { it.toIntOrNull() }.filter { it !in knownCloud }

        val form = FormBody.Builder()
            .add("branch_id", branchId.toString())
            .add("push", push.toString())
            .add("since_ts", store.get(KEY_CURSOR_TS) ?: "0")
            .add("since_id", store.get(KEY_CURSOR_ID) ?: "0")
            .add("want", want.take(300).joinToString(","))
            .add("lan", lanAddress() ?: "")
            .build()

        val req = Request.Builder()
            .url(cloudBase + "panel/hub-sync")
            .header("Authorization", "Bearer $token")
            .post(form)
            .build()

        val res: JSONObject = try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val env = JSONObject(resp.body?.string().orEmpty())
                // An error envelope still proves the cloud is reachable, so the status stays
                // online while the round reports failure.
                if (env.optString("status") != "success") {
                    setStatus(online = true, error = env.optString("message"))
                    return false
                }
                env.getJSONObject("result")
            }
        } catch (e: Exception) {
            hubLog("sync failed: ${e.message}")
            // Any transport, HTTP or parse failure marks the cloud offline, and the loop retries
            // after 5 s.
            cloudOnline = false
            setStatus(online = false, error = null); return false
        }
        cloudOnline = true
        res.optLong("server_epoch").takeIf { it > 0 }?.let {
            // The offset is cloud seconds minus device seconds. For example, server_epoch 1000
            // against a local 990 gives 10, which is added to every outgoing stamp.
            store.put(KEY_OFFSET, (it - System.currentTimeMillis() / 1000).toString())
        }

        // Push outcome and pull are applied under the store's monitor, so other store users never
        // see a half-merged round. The push must run first, so that pulled rows see cleared dirty
        // sets.
        synchronized(store) {
            applyPushOutcome(res, pushRows, sentRev)
            applyPull(res)
        }
        // Cursors advance only after a fully applied response. On any earlier return the same
        // changes are fetched again.
        store.put(KEY_CURSOR_TS, res.optLong("cursor_ts").toString())
        store.put(KEY_CURSOR_ID, res.optLong("cursor_id").toString())
        setStatus(online = true, error = null, synced = true)
        return true
    }

    private fun applyPushOutcome(res: JSONObject, pushed: List<HubStore.OrderRow>, sentRev: Map<String, Int>) {
        val mapped = res.optJSONObject("mapped") ?: JSONObject()
        val rejected = res.optJSONObject("rejected") ?: JSONObject()
        for (o in pushed) {
            // Re-read the row, because edits made while the request was in flight bump its rev
            // past the value captured in sentRev.
            val current = store.findByLocalId(o.localId) ?: continue
            if (!mapped.has(o.localId)) continue
            // A mapped entry with a null value means the cloud holds no order for this row, as
            // opposed to an absent key, which leaves the row untouched for a later round.
            val cloudId: Int? = if (mapped.isNull(o.localId)) null else mapped.optInt(o.localId)
            if (rejected.has(o.localId)) hubLog("cloud refused ${o.localId}: ${rejected.optString(o.localId)}")
            // A deletion the cloud never knew about is finished, so the local row goes regardless
            // of rev.
            if (o.deleted && cloudId == null) {
                store.remove(o.localId); continue
            }
            if (cloudId == null) {
                // Forget it unless an edit reopened it in flight.
                if (current.rev == sentRev[o.localId]) store.remove(o.localId)
                continue
            }
            // Edits made while the request flew keep their dirty fields
            // and ride the next round; the cloud id is stored either way.
            val unchanged = current.rev == sentRev[o.localId]
            store.upsert(current.copy(
                cloudId = cloudId,
                dirty = if (unchanged) emptySet() else current.dirty,
                deleted = current.deleted && !unchanged,
            ))
        }
    }

    private fun applyPull(res: JSONObject) {
        val orders = res.optJSONArray("orders") ?: JSONArray()
        for (i in 0 until orders.length()) {
            val c = orders.getJSONObject(i)
            val cloudId = c.optInt("id")
            val hubUuid = c.optString("hub_uuid")
            // Lookup by cloud id comes first. hub_uuid links the row to an order this device
            // created whose mapping has not been stored yet, which avoids a duplicate row.
            val existing = store.findByCloudId(cloudId)
                ?: hubUuid.takeIf { it.isNotEmpty() }?.let { store.findByLocalId(it) }

            if (existing == null) {
                // New from panel / another device.
                val d = JSONObject(c.toString())
                d.remove("id"); d.remove("hub_uuid")
                store.upsert(HubStore.OrderRow(
                    localId = UUID.randomUUID().toString().replace("-", ""),
                    cloudId = cloudId, data = d, dirty = emptySet(), deleted = false, rev = 0,
                ))
            } else if (!existing.deleted) {
                // Never let the cloud overwrite a field this device is
                // dirty on. EXCEPT field_ts (LWW stamps): keep the local
                // value only for dirty fields and take the cloud's for
                // the rest.
                val merged = JSONObject(existing.data.toString())
                c.keySet().forEach { k ->
                    if (k == "id" || k == "hub_uuid" || k in existing.dirty) return@forEach
                    if (k == "field_ts") {
                        val cloudTs = JSONObject(c.optJSONObject(k)?.toString() ?: "{}")
                        // field_ts is merged per field: the local stamp is kept for dirty fields,
                        // and a dirty field the local side never stamped is dropped from the
                        // cloud's stamps.
                        existing.data.optJSONObject(k)?.let { local ->
                            existing.dirty.forEach { f ->
                                if (local.has(f)) cloudTs.put(f, local.get(f)) else cloudTs.remove(f)
                            }
                        }
                        merged.put(k, cloudTs)
                    } else {
                        merged.put(k, c.get(k))
                    }
                }
                store.upsert(existing.copy(cloudId = cloudId, data = merged))
            }
        }

        // Server-side reconciliation: a cloud order missing from the
        // active set is pruned unless it still needs a push; active ids
        // we hold no row for are requested next round.
        val activeIds = res.optJSONArray("active_ids") ?: JSONArray()
        val active = (0 until activeIds.length()).map { activeIds.getInt(it) }.toSet()
        val known = HashSet<Int>()
        for (o in store.allOrders()) {
            val id = o.cloudId ?: continue
            known += id
            // Rows still needing a push survive pruning, so unsent local edits and deletions are
            // never lost.
            if (id !in active && !o.needsPush) store.remove(o.localId)
        }
        // This overwrites the previous want list, so it always reflects only the latest active
        // set.
        val importIds = active.filterNot { it in known }.joinToString(",")
        store.put(KEY_WANT, importIds)
    }

    /** Refresh caches (throttled, ~every 60 s from the loop). */
    internal fun refreshCaches() {
        val token = token() ?: return
        // Guest list: ten-minute floor
        val guestsDue = System.currentTimeMillis() - store.updatedAt("cache:hub/guests") > 600_000
        val paths = listOfNotNull(
            "cache:panel/menu-list" to "panel/menu-list?branch_id=$branchId",
            "cache:panel/employee-list" to "panel/employee-list?branch_id=$branchId",
            "cache:panel/modgroup-list" to "panel/modgroup-list",
            "cache:hub/bizlunch" to "panel/bizlunch-list?branch_id=$branchId",
            "cache:hub/combos" to "panel/combo-list?branch_id=$branchId&banquet=1",
            "cache:hub/ordertypes" to "panel/ordertype-config-get?branch_id=$branchId",
            "cache:panel/table-list?branch_id=$branchId" to "panel/table-list?branch_id=$branchId",
            "cache:panel/category-list" to "panel/category-list",
            if (guestsDue) "cache:hub/guests" to "panel/hub-guests?branch_id=$branchId" else null,
        )
        for ((key, path) in paths) {
            try {
                val req = Request.Builder().url(cloudBase + path)
                    .header("Authorization", "Bearer $token").get().build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // Only success envelopes replace a cache. Failures, non-JSON bodies and
                    // exceptions keep the previous value.
                    if (resp.isSuccessful && JSONObject(body).optString("status") == "success") {
                        store.put(key, body)
                        // mirror the raw envelope under its path key too
                        store.put("cache:$path", body)
                        // the classic combo key caches the same response
                        // without banquet combos
                        if (key == "cache:hub/combos") {
                            val env = JSONObject(body)
                            val arr = env.optJSONArray("result") ?: JSONArray()
                            val classic = JSONArray()
                            for (i in 0 until arr.length()) {
                                val combo = arr.optJSONObject(i) ?: continue
                                // Entries that are not objects are skipped. Anything whose kind is
                                // not "banquet" counts as classic.
                                if (combo.optString("kind") != "banquet") classic.put(combo)
                            }
                            store.put("cache:panel/combo-list?branch_id=$branchId",
                                env.put("result", classic).toString())
                        }
                    }
                }
            } catch (_: Exception) {
                // stale caches stay
            }
        }
    }

    private fun setStatus(online: Boolean, error: String?, synced: Boolean = false) {
        val s = _status.value
        _status.value = s.copy(
            online = online,
            lastSyncAt = if (synced) System.currentTimeMillis() else s.lastSyncAt,
            pending = store.pendingCount(),
            lastError = error,
        )
    }

    companion object {
        /** Field set accepted for new orders and post-create dirty fields. */
        val PUSHABLE = setOf(
            "name", "phone", "employee_name", "items", "status", "rush",
            "payment_status", "payment_method", "taken_by",
        )

        /** Shipped only when the order has no cloud id yet. */
        val CREATE_ONLY = setOf("order_type", "delivery_address", "delivery_zid", "delivery_zone")

        private const val KEY_CURSOR_TS = "sync:cursor_ts"
        private const val KEY_CURSOR_ID = "sync:cursor_id"
        private const val KEY_WANT = "sync:want"
        private const val KEY_OFFSET = "sync:offset"
    }
}

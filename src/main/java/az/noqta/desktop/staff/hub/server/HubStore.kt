/*
 * HubStore loads both JSON files into insertion-ordered maps when it is built. After that, every
 * read is served from memory, and every change rewrites the whole affected file through write.
 * Orders are keyed by local id, while findOrder also accepts the public form: an "h" prefix for a
 * local id, digits for a cloud id. Mirrored values carry their write time in milliseconds, so
 * updatedAt can tell how fresh each one is.
 */
package az.noqta.desktop.staff.hub.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub's local store under the data folder's `hub/`: the branch's order book (orders.json) and a
 * key/value mirror of caches, cursors and resolved tokens (kv.json, each value with its write time).
 * Every method holds the store's monitor, which the order and sync code also take as their lock.
 */
class HubStore(private val dir: File) {

    /** One order: [localId] is this device's id, [cloudId] the back end's once pushed; [dirty] are the
     *  fields changed here and not yet acknowledged; [deleted] is a tombstone still to push. */
    data class OrderRow(
        val localId: String,
        val cloudId: Int?,
        val data: JSONObject,
        val dirty: Set<String>,
        val deleted: Boolean,
        val rev: Int,
    ) {
        /** The id clients see: the cloud id once known, else `h` + the local id. */
        val publicId: String get() = cloudId?.toString() ?: "h$localId"
        /**
         * An order needs a push when it was never pushed, when it is a tombstone, or when it has
         * dirty fields. pendingCount counts these rows.
         */
        val needsPush: Boolean get() = cloudId == null || deleted || dirty.isNotEmpty()
    }

    private val ordersFile = File(dir, "orders.json")
    private val kvFile = File(dir, "kv.json")
    private val orders = LinkedHashMap<String, OrderRow>()
    private val kv = LinkedHashMap<String, Pair<String, Long>>()

    init {
        dir.mkdirs()
        // A missing or unreadable orders file leaves the rows read before the error and nothing
        // else. An existing file that fails to parse is first copied aside with a time suffix,
        // before the next save can overwrite it.
        runCatching {
            val a = JSONArray(ordersFile.readText())
            for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
                val d = o.optJSONArray("dirty") ?: JSONArray()
                orders[o.getString("local_id")] = OrderRow(
                    o.getString("local_id"), if (o.isNull("cloud_id")) null else o.getInt("cloud_id"),
                    o.getJSONObject("data"), (0 until d.length()).map { d.getString(it) }.toSet(),
                    o.optBoolean("deleted"), o.optInt("rev"))
            }
        }.onFailure {
            if (ordersFile.exists()) ordersFile.copyTo(File(dir, "orders.json.bad-" + System.currentTimeMillis()))
        }
        // A kv.json that fails to load is passed over without a copy, and the mirror keeps only
        // the entries read before the error.
        runCatching {
            val o = JSONObject(kvFile.readText())
            o.keySet().forEach { k -> o.getJSONObject(k).let { kv[k] = it.getString("v") to it.getLong("t") } }
        }
    }

    @Synchronized fun allOrders(): List<OrderRow> = orders.values.toList()
    @Synchronized fun pendingCount(): Int = orders.values.count { it.needsPush }
    @Synchronized fun findByLocalId(localId: String): OrderRow? = orders[localId]
    /**
     * A linear scan, so the first row with that cloud id wins.
     */
    @Synchronized fun findByCloudId(cloudId: Int): OrderRow? = orders.values.firstOrNull { it.cloudId == cloudId }

    /** By the id clients use ([OrderRow.publicId]). */
    @Synchronized fun findOrder(publicId: String): OrderRow? =
        if (publicId.startsWith("h")) orders[publicId.substring(1)]
        else publicId.toIntOrNull()?.let { findByCloudId(it) }

    /**
     * The whole row replaces the old one under its local id, and the orders file is rewritten.
     */
    @Synchronized fun upsert(row: OrderRow) { orders[row.localId] = row; saveOrders() }
    /**
     * The file is rewritten only when a row was actually removed.
     */
    @Synchronized fun remove(localId: String) { if (orders.remove(localId) != null) saveOrders() }

    @Synchronized fun get(key: String): String? = kv[key]?.first
    /** When [key] was last written (ms); 0 for a key never stored. */
    @Synchronized fun updatedAt(key: String): Long = kv[key]?.second ?: 0L
    /**
     * Every put stamps the value with the current time, which updatedAt reports.
     */
    @Synchronized fun put(key: String, value: String) { kv[key] = value to System.currentTimeMillis(); saveKv() }
    @Synchronized fun delete(key: String) { if (kv.remove(key) != null) saveKv() }

    /** Forgets everything: the orders and every mirrored value. */
    @Synchronized fun reset() { orders.clear(); kv.clear(); saveOrders(); saveKv() }

    private fun saveOrders() = write(ordersFile, JSONArray().apply {
        orders.values.forEach { r ->
            put(JSONObject().put("local_id", r.localId).put("cloud_id", r.cloudId ?: JSONObject.NULL)
                .put("data", r.data).put("dirty", JSONArray(r.dirty)).put("deleted", r.deleted).put("rev", r.rev))
        }
    }.toString())

    private fun saveKv() = write(kvFile, JSONObject().apply {
        kv.forEach { (k, v) -> put(k, JSONObject().put("v", v.first).put("t", v.second)) }
    }.toString())

    /** Written beside and renamed over, so a crash never leaves half a file. */
    private fun write(f: File, text: String) {
        dir.mkdirs()
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeText(text)
        // File.renameTo can refuse to replace an existing file on some systems. So when the first
        // rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}

package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.ShopMath
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Order handling on the local store: orders are created and mutated here, and every changed field is stamped
 * with the edit time in `_hub_ts`.
 */
class HubOrders(
    private val store: HubStore,
    private val text: (String) -> String,
    private val onChanged: () -> Unit,
) {
    private val lock = store

    fun list(): HubAnswer {
        val arr = JSONArray()
        store.allOrders().filterNot { it.deleted }.forEach { arr.put(present(it)) }
        return HubAnswer.ok(arr)
    }

    fun get(id: String): HubAnswer {
        val row = store.findOrder(id)
        return if (row == null || row.deleted) notFound() else HubAnswer.ok(present(row))
    }

    /** Create a waiter order. */
    fun createManual(
        who: HubIdentity, table: String, phone: String, employeeId: String?, itemsJson: String,
        // Unknown order types fall back to dine_in.
        orderTypeIn: String? = null, address: String = "", zoneId: String = "", noKitchen: Boolean = false,
        // Designed-for-retries idempotency: the same create sent twice must not open two orders, so the
        // device key is remembered to the minted id and a repeat answers with THAT order.
        clientKey: String = "",
    ): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        val ck = cleanClientKey(clientKey)
        // The slot is scoped by branch and prefixed "c|" so a create key never collides with an
        // add key ("a|") or with the same device key from another branch. When there is no branch,
        // 0 stands in for it.
        val ckSlot = if (ck.isEmpty()) "" else "c|${who.branchId ?: 0}|$ck"
        // Idempotency is checked twice: once here before the cart is priced, and again under the
        // lock just before the insert. A repeat can therefore answer without resolving the items,
        // and a concurrent twin still cannot insert a second row.
        if (ckSlot.isNotEmpty()) synchronized(lock) { duplicateCreate(ckSlot) }?.let { return it }
        val orderType = orderTypeIn?.takeIf { it in ORDER_TYPES } ?: "dine_in"
        val digits = phone.filter { it.isDigit() }
        if (orderType == "dine_in" && table.isBlank()) return HubAnswer.error(text("hub_err_need_table"))
        if (orderType == "delivery" && (address.isBlank() || digits.isEmpty())) {
            return HubAnswer.error(text("hub_err_need_address"))
        }
        val playName = if (orderType == "play") typeConfig("play")?.optString("name")?.trim().orEmpty() else ""
        // A blank reference falls back to the play type's name or the order type's label.
        val reference = table.trim().take(50)
        val name = when {
            reference.isNotEmpty() -> reference
            orderType == "play" -> playName.ifEmpty { text("order_type_play") }
            else -> text(if (orderType == "delivery") "delivery" else "pickup")
        }
        val lines = resolveCart(itemsJson, orderType, who.qtyMax) ?: return HubAnswer.error(text("hub_err_need_items"))
        if (noKitchen) markNoKitchen(lines)
        // The type's current service percentage is frozen into the order here.
        val servicePct = typeConfig(orderType)?.optDouble("service_pct", 0.0) ?: 0.0
        val employeeName = when {
            who.isEmployee -> who.name
            else -> employeeId?.toIntOrNull()?.let { employeeNameById(it) }.orEmpty()
        }
        val data = JSONObject()
            .put("name", name).put("phone", digits).put("employee_name", employeeName)
            .put("items", lines).put("service_pct", servicePct).put("service_off", false)
            .put("total", total(lines, JSONObject().put("service_pct", servicePct)))
            .put("created", now()).put("status", "new").put("rush", false)
            .put("stock_warning", false).put("payment_status", "unpaid").put("payment_method", "")
            .put("payment_provider", "").put("order_type", orderType).put("type_name", playName)
            .put("delivery_address", if (orderType == "delivery") address.trim().take(255) else "")
            .put("taken_by", "").put("prepaid", 0.0).put("reservation_id", 0)
        if (orderType == "delivery" && zoneId.isNotEmpty()) {
            val zones = typeConfig("delivery")?.optJSONArray("zones")
            val zone = zones?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.firstOrNull { z -> z.optString("id") == zoneId && z.optInt("active", 1) == 1 } }
            if (zone != null) {
                data.put("delivery_zid", zoneId).put("delivery_zone", zone.optString("name_az").ifBlank { zone.optString("name_ru") })
                applyDeliveryZone(data)
            }
        }
        stampKitchen(data)
        val row = HubStore.OrderRow(
            UUID.randomUUID().toString().replace("-", ""), null, data,
            setOf("name", "phone", "employee_name", "items", "order_type", "delivery_address", "delivery_zid", "delivery_zone"), false, 1,
        )
        synchronized(lock) {
            // Recheck under the lock: a concurrent retry with the same key may have landed meanwhile.
            if (ckSlot.isNotEmpty()) duplicateCreate(ckSlot)?.let { return it }
            store.upsert(row)
            if (ckSlot.isNotEmpty()) clientKeys(store).remember(ckSlot, row.localId)
        }
        onChanged()
        return HubAnswer.ok(JSONObject().put("id", row.publicId))
    }

    /** Marks every non-delivery line as kept out of the kitchen: done, course 0. */
    private fun markNoKitchen(lines: JSONArray) {
        for (i in 0 until lines.length()) {
            val l = lines.optJSONObject(i) ?: continue
            if (l.optString("type") == "delivery") continue
            l.put("nokitchen", true).put("done", true).put("course", 0)
        }
    }

    fun addItems(
        who: HubIdentity, id: String, itemsJson: String,
        // Same flag as in createManual: the added lines are kept out of the kitchen.
        noKitchen: Boolean = false,
        // Same designed-for-retries idempotency as createManual: once the remembered add landed, a repeat
        // must not append the same lines twice, it answers with the order as it now stands.
        clientKey: String = "",
    ): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        val ck = cleanClientKey(clientKey)
        val ckSlot = if (ck.isEmpty()) "" else "a|${who.branchId ?: 0}|$ck"
        return mutate(id) { data ->
            if (ckSlot.isNotEmpty() && clientKeys(store).find(ckSlot) != null) {
                val items = data.optJSONArray("items") ?: JSONArray()
                return@mutate Result.Ok(setOf(), JSONObject().put("items", items).put("total", total(items, data)).put("duplicate", 1))
            }
            if (isDone(data)) return@mutate Result.Fail(text("hub_err_order_done"))
            val orderType = data.optString("order_type").ifBlank { "dine_in" }
            val newLines = resolveCart(itemsJson, orderType, who.qtyMax) ?: return@mutate Result.Fail(text("hub_err_need_items"))
            if (noKitchen) markNoKitchen(newLines)
            val existing = data.optJSONArray("items") ?: JSONArray()
            for (i in 0 until newLines.length()) {
                val add = newLines.getJSONObject(i)
                var matched = false
                for (j in 0 until existing.length()) {
                    val line = existing.getJSONObject(j)
                    // Lines already done or sent to the kitchen stay as they are; the portions go on a new line.
                    if (!truthy(line, "nokitchen") && (line.optBoolean("done") || line.optLong("sent_at", 0) > 0)) continue
                    if (sameAddLine(line, add)) {
                        // Merging sums the quantities but caps them at the caller's qtyMax. For
                        // example, 40 + 20 with a max of 50 gives 50.
                        line.put("qty", minOf(who.qtyMax, line.optInt("qty") + add.optInt("qty")))
                        matched = true
                        break
                    }
                }
                if (!matched) existing.put(add)
            }
            data.put("items", existing).put("total", total(existing, data))
            // Remembered under the same lock as the edit.
            if (ckSlot.isNotEmpty()) clientKeys(store).remember(ckSlot, id)
            Result.Ok(setOf("items"), JSONObject().put("items", existing).put("total", total(existing, data)))
        }
    }

    /** The order behind a device key, when it still exists and has not been deleted since. */
    private fun duplicateCreate(slot: String): HubAnswer? {
        val localId = clientKeys(store).find(slot) ?: return null
        val row = store.findByLocalId(localId)
        if (row == null || row.deleted) return null
        return HubAnswer.ok(JSONObject().put("id", row.publicId).put("duplicate", 1))
    }

    fun updateItemQty(who: HubIdentity, id: String, title: String, note: String, qty: Int?): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        if (title.isBlank() || qty == null) return notFound()
        return mutate(id) { data ->
            if (isDone(data)) return@mutate Result.Fail(text("hub_err_order_done"))
            val existing = data.optJSONArray("items") ?: JSONArray()
            for (j in 0 until existing.length()) {
                val line = existing.getJSONObject(j)
                if (line.optString("title") == title.trim() && line.optString("note") == note.trim()) {
                    // This is a first pass that only checks rights, so the whole edit is refused
                    // before any line changes. Lowering a quantity, including setting it to zero
                    // (negative reads as 0), needs cancel_item. Raising it does not.
                    if (maxOf(0, qty) < line.optInt("qty") && !who.can("cancel_item")) {
                        return@mutate Result.Fail(text("hub_err_needs_right"))
                    }
                }
            }
            val kept = JSONArray()
            for (j in 0 until existing.length()) {
                val line = existing.getJSONObject(j)
                if (line.optString("title") == title.trim() && line.optString("note") == note.trim()) {
                    // A quantity of zero or less drops the line. Every line with this title and
                    // note is updated, not just the first.
                    if (qty > 0) kept.put(line.put("qty", minOf(who.qtyMax, qty)))
                } else {
                    kept.put(line)
                }
            }
            // An order can never be left with no lines; removing the last line is refused.
            if (kept.length() == 0) return@mutate Result.Fail(text("hub_err_need_item_left"))
            data.put("items", kept).put("total", total(kept, data))
            Result.Ok(setOf("items"), JSONObject().put("items", kept).put("total", total(kept, data)))
        }
    }

    /** Flips the rush flag. */
    fun rushToggle(id: String): HubAnswer = mutate(id) { data ->
        val rush = !data.optBoolean("rush")
        data.put("rush", rush)
        Result.Ok(setOf("rush"), JSONObject().put("rush", rush))
    }

    /** Claims a free order for the caller; an already claimed order answers with its holder. */
    fun take(who: HubIdentity, id: String): HubAnswer = mutate(id) { data ->
        val taken = data.optString("taken_by")
        if (taken.isNotEmpty()) {
            Result.Ok(setOf(), JSONObject().put("taken_by", taken))
        } else {
            data.put("taken_by", who.actorName)
            Result.Ok(setOf("taken_by"), JSONObject().put("taken_by", who.actorName))
        }
    }

    /** Kitchen line toggle; a line marked done gets the time and the cook's name. */
    fun itemToggleDone(who: HubIdentity, id: String, title: String, note: String): HubAnswer {
        if (!who.kitchenCapable) return unauthorized()
        return mutate(id) { data ->
            val lines = data.optJSONArray("items") ?: JSONArray()
            var found = false
            for (j in 0 until lines.length()) {
                val line = lines.getJSONObject(j)
                if (line.optString("title") != title.trim() || line.optString("note") != note.trim()) continue
                line.put("done", !line.optBoolean("done"))
                if (line.optBoolean("done")) {
                    line.put("done_at", System.currentTimeMillis() / 1000).put("done_by", who.name.take(80))
                    line.remove("done_auto")
                } else {
                    line.remove("done_at")
                    line.remove("done_by")
                    line.remove("done_auto")
                }
                found = true
                break
            }
            if (!found) return@mutate Result.Fail(text("hub_err_order_not_found"))
            Result.Ok(setOf("items"), JSONObject().put("items", lines))
        }
    }

    /**
     * Fire a dine-in order's next courses (fired_course advances to the named rank). Copies of the lines
     * released by this fire come back in the answer as `fired_lines`.
     */
    fun fireCourse(who: HubIdentity, id: String, course: Int?): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        // A missing course, or one below 1, becomes 1, and 1 is always refused as already fired.
        // Values above 4 are clamped to 4.
        val c = (course ?: 0).coerceIn(1, 4)
        val released = JSONArray()
        val result = mutate(id) { data ->
            val before = maxOf(1, data.optInt("fired_course", 1))
            if (c <= before) return@mutate Result.Fail(text("hub_err_course_fired"))
            val lines = data.optJSONArray("items") ?: JSONArray()
            for (j in 0 until lines.length()) {
                val l = lines.optJSONObject(j) ?: continue
                val lc = l.optInt("course", 0)
                // Only lines with a course in (before, c] are released; courses 0 and those at or
                // below the old rank were already released. The copies are taken before the mutate
                // follow-ups, so they carry no sent_at from this fire.
                if (before + 1 <= lc && lc <= c) released.put(JSONObject(l.toString()))
            }
            data.put("fired_course", c)
            // Firing a later course reopens a finished order so the kitchen sees it again.
            if (data.optString("status", "new") == "done") data.put("status", "preparing")
            // "status" is always reported dirty, even when it did not change, so the status stamp
            // moves and the kitchen clock follow-up runs.
            Result.Ok(setOf("fired_course", "status"), JSONObject())
        }
        // A failed mutate answers with its error unchanged. Success re-reads the order so the
        // answer shows the stored, stamped state.
        if (result.json.optString("status") != "success") return result
        val row = store.findOrder(id)
        return if (row == null || row.deleted) notFound()
        else HubAnswer.ok(present(row).put("fired_lines", released))
    }

    /** Set a line's course (0..4). */
    fun lineCourse(who: HubIdentity, id: String, title: String, note: String, course: Int?): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        val result = mutate(id) { data ->
            val lines = data.optJSONArray("items") ?: JSONArray()
            var found = false
            for (j in 0 until lines.length()) {
                val line = lines.getJSONObject(j)
                if (line.optString("title") == title.trim() && line.optString("note") == note.trim()) {
                    line.put("course", (course ?: 1).coerceIn(0, 4))
                    found = true
                    break
                }
            }
            if (!found) return@mutate Result.Fail(text("hub_err_order_not_found"))
            Result.Ok(setOf("items"), JSONObject())
        }
        if (result.json.optString("status") != "success") return result
        val row = store.findOrder(id)
        return if (row == null || row.deleted) notFound() else HubAnswer.ok(present(row))
    }

    /** Sets the order status; anything but "new" needs kitchen rights. */
    fun statusUpdate(who: HubIdentity, id: String, status: String): HubAnswer {
        if (status !in setOf("new", "preparing", "done")) return notFound()
        if (status != "new" && !who.kitchenCapable) return unauthorized()
        return mutate(id) { data ->
            // Finishing the order closes every kitchen line still open, which changes the items too.
            val closed = status == "done" && data.optString("status", "new") != "done" && closeKitchen(data, who.name)
            data.put("status", status)
            val set = if (closed) setOf("status", "items") else setOf("status")
            Result.Ok(set, JSONObject().put("status", status))
        }
    }

    /** Sets the payment state; orders paid online through azericard and voided orders are refused. */
    fun paymentUpdate(who: HubIdentity, id: String, paymentStatus: String, paymentMethod: String?): HubAnswer {
        if (!(who.waiterCapable && who.can("pay"))) return unauthorized()
        if (paymentStatus !in setOf("paid", "unpaid")) return notFound()
        val method = if (paymentStatus == "paid") paymentMethod ?: "" else ""
        if (paymentStatus == "paid" && method !in setOf("cash", "card")) return HubAnswer.error(text("hub_err_choose_method"))
        return mutate(id) { data ->
            if (isPaidOnline(data)) return@mutate Result.Fail(text("hub_err_online_refund_first"))
            if (data.optString("payment_status") == "void") return@mutate Result.Fail(text("hub_err_generic"))
            data.put("payment_status", paymentStatus).put("payment_method", method)
            // Payment ends a play session: the clock freezes at the settle moment; unpaying un-freezes it.
            if (paymentStatus == "paid") data.put("hub_play_end", System.currentTimeMillis() / 1000)
            else data.remove("hub_play_end")
            Result.Ok(setOf("payment_status", "payment_method"), JSONObject().put("payment_status", paymentStatus).put("payment_method", method))
        }
    }

    fun phoneUpdate(who: HubIdentity, id: String, phone: String): HubAnswer {
        if (!who.waiterCapable) return unauthorized()
        val digits = phone.filter { it.isDigit() }
        return mutate(id) { data ->
            data.put("phone", digits)
            Result.Ok(setOf("phone"), JSONObject().put("phone", digits))
        }
    }

    fun delete(who: HubIdentity, id: String): HubAnswer {
        if (!who.can("refund")) return HubAnswer.error(text("hub_err_needs_right"))
        synchronized(lock) {
            val row = store.findOrder(id)
            if (row == null || row.deleted) return notFound()
            if (isPaidOnline(row.data)) return HubAnswer.error(text("hub_err_online_refund_first"))
            // Orders never sent to the cloud are simply removed; sent ones get a tombstone.
            if (row.cloudId == null) store.remove(row.localId) else store.upsert(row.copy(deleted = true, rev = row.rev + 1))
        }
        onChanged()
        return HubAnswer.ok()
    }

    /** Marks an order as done and voided with the given reason and note. */
    fun markVoided(id: String, reason: String, note: String) {
        synchronized(lock) {
            val row = store.findOrder(id) ?: return
            if (row.deleted) return
            // A void comes from outside, so the status and payment fields are dropped from dirty
            // and no longer count as local edits. The revision is not bumped and no `_hub_ts`
            // stamp is written.
            val data = JSONObject(row.data.toString())
                .put("status", "done").put("payment_status", "void").put("void_reason", reason).put("void_note", note)
            // Status and payment fields are no longer kept as local changes.
            store.upsert(row.copy(data = data, dirty = row.dirty - setOf("status", "payment_status", "payment_method")))
        }
        onChanged()
    }

    /**
     * Runs [block] on a copy of the order's data under the lock. The fields it reports dirty (plus those touched
     * by the delivery zone and kitchen clock follow-ups) are stamped in `_hub_ts` and the row is stored with a
     * bumped revision.
     */
    private fun mutate(id: String, block: (JSONObject) -> Result): HubAnswer {
        var changed = false
        val answer = synchronized(lock) {
            val row = store.findOrder(id)
            // This return exits mutate from inside the synchronized block, so changed stays false
            // and no change is signalled.
            if (row == null || row.deleted) return notFound()
            // The block works on a deep copy made through the JSON text. A Fail therefore leaves
            // the stored row untouched even if the block had already edited lines.
            val data = JSONObject(row.data.toString())
            when (val r0 = block(data)) {
                is Result.Fail -> HubAnswer.error(r0.message)
                is Result.Ok -> {
                    // The follow-ups run only when the block reported fields that can affect them.
                    // The delivery fee depends on the items and the zone. The kitchen clock
                    // depends on the items, the fired course and the status.
                    val zoned = r0.dirty.any { it == "items" || it == "delivery_zid" } && applyDeliveryZone(data)
                    val stamped = r0.dirty.any { it == "items" || it == "fired_course" || it == "status" } && stampKitchen(data)
                    // Each follow-up's touched fields are added to the dirty set. This way they
                    // are stamped in `_hub_ts` and saved even when the block itself reported
                    // nothing for them.
                    val r = if (zoned || stamped) Result.Ok(
                        r0.dirty + (if (zoned) setOf("items", "total") else emptySet()) + (if (stamped) setOf("items") else emptySet()), r0.result
                    ) else r0
                    // An Ok with an empty dirty set stores nothing and bumps no revision. That
                    // covers a duplicate add and an already-claimed take, so onChanged is not
                    // fired for them.
                    if (r.dirty.isNotEmpty()) {
                        val stamps = data.optJSONObject("_hub_ts") ?: JSONObject()
                        val now = System.currentTimeMillis() / 1000
                        r.dirty.forEach { stamps.put(it, now) }
                        data.put("_hub_ts", stamps)
                        store.upsert(row.copy(data = data, dirty = row.dirty + r.dirty, rev = row.rev + 1))
                        changed = true
                    }
                    HubAnswer.ok(r.result)
                }
            }
        }
        if (changed) onChanged()
        return answer
    }

    // ---- Kitchen clock -------------------------------------------------------------------------------
    // A dine-in line of a course not yet fired is held: its clock starts when the course is fired.

    /** Stamp sent_at on every line that has been released to the kitchen and isn't done. */
    private fun stampKitchen(data: JSONObject): Boolean {
        val lines = data.optJSONArray("items") ?: return false
        val type = data.optString("order_type")
        val dine = type.isEmpty() || type == "dine_in"
        val fired = maxOf(1, data.optInt("fired_course", 1))
        val now = System.currentTimeMillis() / 1000
        var changed = false
        for (j in 0 until lines.length()) {
            val l = lines.optJSONObject(j) ?: continue
            // A line is stamped once: sent_at is never overwritten, and lines already done never
            // get one.
            if (l.optLong("sent_at", 0) > 0 || l.optBoolean("done")) continue
            // Held dine-in lines, whose course is above the fired rank, get no clock until their
            // course is fired. Other order types stamp every line at once.
            if (dine && l.optInt("course", 0) > fired) continue
            l.put("sent_at", now)
            changed = true
        }
        return changed
    }

    /**
     * Auto-done on finishing the order: every line that entered the kitchen and is still open gets done_at,
     * done_by and done_auto. Returns whether the items were touched.
     */
    private fun closeKitchen(data: JSONObject, who: String): Boolean {
        val lines = data.optJSONArray("items") ?: return false
        val now = System.currentTimeMillis() / 1000
        var changed = false
        for (j in 0 until lines.length()) {
            val l = lines.optJSONObject(j) ?: continue
            // Lines that never reached the kitchen, such as held courses or lines without sent_at,
            // are not auto-closed.
            if (l.optLong("sent_at", 0) <= 0) continue      // never entered kitchen
            if (l.optLong("done_at", 0) > 0 || l.optBoolean("done")) continue
            l.put("done_at", now).put("done_by", who.take(80)).put("done_auto", 1)
            changed = true
        }
        return changed
    }

    // ---- Cart resolution -----------------------------------------------------------------------------
    // Lunch, combo and banquet lines are built from the cached offer tables, at the cached prices.

    /**
     * Resolve a cart into item lines priced from the cached menu. Entries that cannot be resolved are skipped;
     * returns null when nothing orderable is left. A type's `price_pct` is applied to menu, size, combo and
     * lunch prices.
     */
    internal fun resolveCart(itemsJson: String, orderType: String = "dine_in", qtyMax: Int = 50): JSONArray? {
        val pricePct = typeConfig(orderType)?.optDouble("price_pct", 0.0) ?: 0.0
        // The price_pct is applied in whole hundredths. For example, 4.50 at +10 gives round(4.50
        // × 110) / 100 = 4.95. At 0 the price passes through unchanged.
        fun adj(p: Double): Double = if (pricePct == 0.0) p else Math.round(p * (100 + pricePct)) / 100.0
        // Unparseable cart JSON is treated like an empty cart, so the caller reports that items
        // are needed.
        val cart = try { JSONArray(itemsJson) } catch (e: Exception) { return null }
        val menu = HashMap<Int, JSONObject>()
        store.get("cache:panel/menu-list")?.let { cached ->
            val arr = (try { JSONObject(cached).optJSONArray("result") } catch (e: Exception) { null }) ?: JSONArray()
            for (i in 0 until arr.length()) {
                val mi = arr.optJSONObject(i) ?: continue
                menu[mi.optInt("id")] = mi
            }
        }
        val lines = JSONArray()
        val modGroups = cachedResult("cache:panel/modgroup-list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associateBy { it.optInt("id") }
        } ?: emptyMap()
        val cats = cachedResult("cache:panel/category-list")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associateBy { it.optString("id") }
        } ?: emptyMap()

        // An explicit course on the cart entry wins, otherwise the category chain decides (up to three levels),
        // otherwise course 1. Orders other than dine-in carry no course.
        fun courseOf(c: JSONObject, item: JSONObject?): Int {
            if (orderType != "dine_in") return 0
            // An explicit course on the entry, even 0, wins. The value is clamped to 0..4.
            if (c.has("course") && !c.isNull("course")) return c.optInt("course", 1).coerceIn(0, 4)
            var cat = item?.optString("category_id")?.let { cats[it] }
            // Only three levels of the category chain are walked. Deeper ancestors and a broken
            // parent link both fall back to course 1.
            repeat(3) {
                val k = cat ?: return 1
                if (k.has("course") && !k.isNull("course")) return k.optInt("course", 1).coerceIn(0, 4)
                cat = cats[k.optString("parent_id")]
            }
            return 1
        }
        for (i in 0 until cart.length()) {
            val c = cart.optJSONObject(i) ?: continue
            if (c.has("lunch_id")) {
                val lunch = resolveLunch(c, menu) ?: continue
                lines.put(lunch.put("price", adj(lunch.optDouble("price"))).put("course", courseOf(c, null)))
                continue
            }
            if (c.has("combo_id")) {
                val combo = findCombo(c)
                if (combo != null && combo.optString("kind") == "banquet") {
                    lines.put((resolveBanquet(combo, c, menu) ?: continue).put("course", courseOf(c, null)))
                } else {
                    (resolveCombo(c, menu) ?: continue).let { lines.put(it.put("price", adj(it.optDouble("price"))).put("course", courseOf(c, null))) }
                }
                continue
            }
            val item = menu[c.optInt("id")] ?: continue
            // Items with no price, or marked out of stock, are skipped silently rather than
            // failing the whole cart.
            if (item.optDouble("price", 0.0) <= 0 || item.optInt("in_stock", 1) == 0) continue
            // Pickup and delivery use the item's own price for the type when it is positive, already final.
            val own = if (orderType == "pickup" || orderType == "delivery") item.optDouble("price_$orderType", 0.0) else 0.0
            // An own type price is only rounded to the cent; price_pct is not applied on top of
            // it.
            val price = if (own > 0) Math.round(own * 100) / 100.0 else adj(item.optDouble("price", 0.0))
            val title = item.optString("title_az").ifBlank { item.optString("title_en").ifBlank { item.optString("title_ru") } }
            // Markup tags are stripped from the note, which is then capped at 140 characters.
            val note = c.optString("note").replace(Regex("<[^>]*>"), "").trim().take(140)
            // Weighed items become a single line priced by the cart weight; no sizes or modifiers.
            if (item.optInt("sold_by_weight") == 1) {
                weighedLine(item, title, price, c.optInt("weight_g"), note, courseOf(c, item))?.let { lines.put(it) }
                continue
            }
            var price2 = price
            val tag = ArrayList<String>()
            // The last size row matching the requested key wins; the first row is the fallback.
            val sized = item.optJSONArray("sizes")?.takeIf { it.length() > 0 }?.let { a ->
                var picked = a.getJSONObject(0)
                for (k in 0 until a.length()) {
                    val row = a.optJSONObject(k) ?: continue
                    if (row.optInt("k") == c.optInt("size")) picked = row
                }
                picked
            }
            // A full size wears no label and moves no recipe of its own.
            val s = sized?.takeIf { it.optInt("full") != 1 }
            // Size recipe: the row's own techcard verbatim, otherwise the base recipe scaled by the row's factor.
            val sStock = s?.let {
                val own = it.optJSONArray("techcard")
                if (own != null && own.length() > 0) {
                    JSONArray().also { arr -> for (k in 0 until own.length()) own.optJSONObject(k)?.let { b -> arr.put(JSONObject().put("ingredient_id", b.optInt("ingredient_id")).put("qty", b.optDouble("qty"))) } }
                } else {
                    // A missing, zero or negative factor means 1. Scaled quantities are rounded to
                    // four decimals, so 0.125 × 1.5 gives 0.1875.
                    val f = if (it.optDouble("factor", 1.0) > 0) it.optDouble("factor", 1.0) else 1.0
                    val base = item.optJSONArray("techcard_ingredients") ?: JSONArray()
                    JSONArray().also { arr ->
                        for (k in 0 until base.length()) {
                            val b = base.optJSONObject(k) ?: continue
                            if (b.optInt("ingredient_id") <= 0 || b.optDouble("qty", 0.0) <= 0) continue
                            arr.put(JSONObject().put("ingredient_id", b.optInt("ingredient_id")).put("qty",
                                Math.round(b.optDouble("qty") * f * 10000) / 10000.0))
                        }
                    }
                }
            }
            var sizeObj: JSONObject? = null
            if (s != null) {
                // A size row's own price goes through price_pct. A row without a price reuses the
                // base price as it is, since that is already final.
                price2 = s.optDouble("price", Double.NaN).let { if (it.isNaN()) price else adj(it) }
                val sn = s.optString("name_az").ifBlank { s.optString("name_en").ifBlank { s.optString("name_ru") } }
                tag.add(sn)
                sizeObj = JSONObject().put("k", s.optInt("k")).put("name", sn).put("stock", sStock)
            }

            val ids = item.optJSONArray("modgroup_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
            var linePrice = price2
            var mods: JSONArray? = null
            if (ids.isNotEmpty()) {
                // A modifier selection that cannot be resolved drops the whole entry, not just the
                // modifiers.
                val r = resolveMods(ids, c.optJSONArray("mods"), modGroups) ?: continue
                mods = r.first
                // The modifier extras are added to the sized price. Modifier prices are not scaled
                // by price_pct.
                linePrice = Math.round((price2 + r.second) * 100) / 100.0
                if (r.third.isNotEmpty()) tag.add(r.third)
            }
            val line = JSONObject().put("id", item.optInt("id"))
                .put("title", if (tag.isEmpty()) title else "$title (${tag.joinToString(", ")})")
                .put("price", linePrice)
                .put("qty", c.optInt("qty", 1).coerceIn(1, qtyMax))
                .put("note", note).put("is_kitchen", item.optInt("is_kitchen") == 1).put("course", courseOf(c, item))
            if (mods != null && mods.length() > 0) line.put("mods", mods)
            if (sizeObj != null) line.put("size", sizeObj)
            lines.put(line)
        }
        return if (lines.length() > 0) lines else null
    }

    /**
     * One weighed line: qty 1, the price is the unit price times the weight in thousandths, rounded to the
     * cent. Null when the weight is out of range for the unit or the price comes out zero.
     */
    internal fun weighedLine(
        item: JSONObject, title: String, price: Double, milli: Int, note: String, course: Int,
    ): JSONObject? {
        val unit = ShopMath.normUnit(if (item.isNull("measure_unit")) null else item.optString("measure_unit"))
        val unitQep = Math.round(price * 100)
        // The price is worked in qəpik, so 3.20 per kg at 250 g gives 320 × 250 / 1000 = 80, or
        // 0.80.
        val qep = Math.round(milli.toDouble() * unitQep / 1000.0)
        // A weight of zero or less, or above the unit's maximum, is refused, as is a rounded price
        // of zero.
        if (milli !in 1..ShopMath.maxMilli(unit) || qep <= 0) return null
        return JSONObject()
            .put("id", item.optInt("id"))
            .put("title", ShopMath.lineTitle(title, milli, unit))
            .put("price", qep / 100.0)
            .put("qty", 1)
            .put("note", note)
            .put("is_kitchen", item.optInt("is_kitchen") == 1)
            .put("weight", milli / 1000.0)
            .put("unit_price", unitQep / 100.0)
            .put("course", course)
            .apply { if (unit != "kg") put("unit", unit) }
    }

    /** The `result` array of a cached answer, or null when missing or unreadable. */
    private fun cachedResult(key: String): JSONArray? {
        val cached = store.get(key) ?: return null
        return try { JSONObject(cached).optJSONArray("result") } catch (e: Exception) { null }
    }

    /**
     * Whether an added line merges into an existing one: same title, note and kitchen flag; banquet lines
     * additionally need the same price in cents.
     */
    internal fun sameAddLine(line: JSONObject, add: JSONObject): Boolean {
        // Price in cents, taken from the decimal text of the double.
        fun cents(o: JSONObject): BigDecimal {
            val d = o.optDouble("price", 0.0)
            // Going through the double's decimal text keeps values like 2.675 from rounding as
            // their binary neighbour would.
            return BigDecimal((if (d.isNaN()) 0.0 else d).toString()).setScale(2, RoundingMode.HALF_UP)
        }
        if (line.optString("title") != add.optString("title") || line.optString("note") != add.optString("note")) return false
        if (truthy(line, "nokitchen") != truthy(add, "nokitchen")) return false
        // Two non-banquet lines merge on title, note and kitchen flag alone. A banquet line must
        // also match on price, because its price is typed per line.
        if (!truthy(line, "banquet") && !truthy(add, "banquet")) return true
        return cents(line).compareTo(cents(add)) == 0
    }

    /** Loose JSON truth: false, 0, "", "0" and null all read as false. */
    private fun truthy(o: JSONObject, key: String): Boolean {
        val v = o.opt(key) ?: return false
        return when (v) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty() && v != "0"
            else -> v != JSONObject.NULL
        }
    }

    private fun findCombo(c: JSONObject): JSONObject? =
        cachedResult("cache:hub/combos")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            ?.firstOrNull { it.optInt("id") == c.optInt("combo_id") }

    /**
     * Banquet: the typed price is the line price (0 < price <= 99999); up to 60 entries of allowed items,
     * at most 99 portions per item. `all_items` or an `item_ids` of "*" allows every item.
     */
    internal fun resolveBanquet(combo: JSONObject, c: JSONObject, menu: Map<Int, JSONObject>): JSONObject? {
        if (combo.optString("kind") != "banquet") return null
        // NaN or infinite typed prices become 0 and are refused by the range check below.
        val price = BigDecimal(c.optDouble("price", 0.0).let { if (it.isNaN() || it.isInfinite()) 0.0 else it }.toString())
            .setScale(2, RoundingMode.HALF_UP).toDouble()
        if (price <= 0 || price > 99999.0) return null
        val all = combo.optBoolean("all_items") || combo.optString("item_ids").trim() == "*"
        val allowed = HashSet<Int>()
        combo.optJSONArray("allowed")?.let { a -> for (i in 0 until a.length()) allowed.add(a.optJSONObject(i)?.optInt("id") ?: continue) }
        combo.optString("item_ids").split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }.forEach { allowed.add(it) }
        val items = c.optJSONArray("items") ?: return null
        val portions = LinkedHashMap<Int, Int>()
        // Entries beyond the first 60 are ignored rather than refusing the cart.
        for (i in 0 until minOf(items.length(), HubOrders.BANQUET_MAX_ITEMS)) {
            val it = items.optJSONObject(i) ?: continue
            val id = it.optInt("id", 0); val n = it.optInt("qty", 0)
            if (id <= 0 || n <= 0) continue
            // A single item outside the allowed set refuses the whole banquet.
            if (!all && id !in allowed) return null
            portions[id] = minOf(HubOrders.BANQUET_MAX_QTY, (portions[id] ?: 0) + n)    // repeated ids add up
        }
        if (portions.isEmpty()) return null
        val components = JSONArray()
        val names = ArrayList<String>()
        var isKitchen = false
        for ((id, n) in portions) {
            // Every portion must be a known, in-stock, non-weighed menu item, or the banquet is
            // refused. The banquet price is not scaled by price_pct.
            val m = menu[id] ?: return null
            if (m.optInt("in_stock", 1) == 0) return null
            // Weighed items cannot be a portion.
            if (m.optInt("sold_by_weight") == 1) return null
            val t = m.optString("title_az").ifBlank { m.optString("title_en").ifBlank { m.optString("title_ru") } }
            components.put(JSONObject().put("id", id).put("title", t).put("qty", n))
            names.add((if (n > 1) "$n× " else "") + t)
            isKitchen = isKitchen || m.optInt("is_kitchen") == 1
        }
        val title = combo.optString("title_az").ifBlank { combo.optString("title_en").ifBlank { combo.optString("title_ru") } }.ifBlank { "Banket" }
        return JSONObject().put("id", combo.optInt("id")).put("type", "combo").put("banquet", 1)
            .put("title", "$title: ${names.joinToString(", ")}").put("price", price)
            .put("qty", c.optInt("qty", 1).coerceIn(1, 50)).put("note", "")
            .put("is_kitchen", isKitchen).put("components", components)
    }

    /** Fixed items + a choice for every slot with options; chosen options add their extra to the base price. */
    private fun resolveCombo(c: JSONObject, menu: Map<Int, JSONObject>): JSONObject? {
        val combo = findCombo(c) ?: return null
        if (combo.optString("kind") == "banquet") return null
        val base = combo.optDouble("price", 0.0); if (base <= 0) return null
        val choices = c.optJSONArray("choices")
        val components = JSONArray(); val names = ArrayList<String>(); var isKitchen = false; var extra = 0.0
        fun take(id: Int): Boolean {
            val m = menu[id] ?: return false
            if (m.optInt("in_stock", 1) == 0) return false
            val t = m.optString("title_az").ifBlank { m.optString("title_en").ifBlank { m.optString("title_ru") } }
            components.put(JSONObject().put("id", id).put("title", t)); names.add(t); isKitchen = isKitchen || m.optInt("is_kitchen") == 1
            return true
        }
        combo.optJSONArray("fixed")?.let { a -> for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optInt("id")
            // A fixed component missing from the cached menu is skipped; one that is present must be in stock.
            if (menu.containsKey(id) && !take(id)) return null
        } }
        combo.optJSONArray("slots")?.let { slots -> for (i in 0 until slots.length()) {
            val slot = slots.optJSONObject(i) ?: continue
            val opts = slot.optJSONArray("options") ?: continue
            val list = (0 until opts.length()).mapNotNull { opts.optJSONObject(it) }
            val allowed = list.associate { it.optInt("id") to it.optDouble("extra", 0.0) }
            if (allowed.isEmpty()) continue                              // empty pool = nothing to add
            // A slot with a single option takes it without a choice. Otherwise the entry's choice
            // at the same slot index is used, and a missing choice (0) fails unless 0 is an
            // offered id.
            val chosen = if (allowed.size == 1) allowed.keys.first() else choices?.optInt(i) ?: 0
            val cextra = allowed[chosen] ?: return null                  // missing or not offered
            if (!take(chosen)) return null
            extra += cextra
        } }
        val title = combo.optString("title_az").ifBlank { combo.optString("title_en").ifBlank { combo.optString("title_ru") } }.ifBlank { "Kombo" }
        return JSONObject().put("id", combo.optInt("id")).put("type", "combo")
            .put("title", if (names.isEmpty()) title else "$title: ${names.joinToString(", ")}")
            .put("price", Math.round((base + extra) * 100) / 100.0)
            .put("qty", c.optInt("qty", 1).coerceIn(1, 50)).put("note", "")
            .put("is_kitchen", isKitchen).put("components", components)
    }

    /** A business lunch available right now, one chosen item per course of today, at the cached price. */
    private fun resolveLunch(c: JSONObject, menu: Map<Int, JSONObject>): JSONObject? {
        val cached = cachedResult("cache:hub/bizlunch") ?: return null
        val now = lunchesNow(cached, menu)
        val lunch = (0 until now.length()).mapNotNull { now.optJSONObject(it) }.firstOrNull { it.optInt("id") == c.optInt("lunch_id") } ?: return null
        if (!lunch.optBoolean("available_now") || lunch.optDouble("price", 0.0) <= 0) return null
        val choices = c.optJSONArray("choices")
        val courses = lunch.optJSONArray("courses_today") ?: return null
        val components = JSONArray(); val names = ArrayList<String>(); var isKitchen = false
        for (i in 0 until courses.length()) {
            val course = courses.optJSONObject(i) ?: continue
            val items = course.optJSONArray("items") ?: continue
            // getJSONObject throws when a course item is not an object, so a malformed cache entry
            // fails the whole cart.
            val allowed = (0 until items.length()).map { items.getJSONObject(it).optInt("id") }
            if (allowed.isEmpty()) continue
            // A fixed-mode lunch, or a course with one item, ignores the guest's choice and takes
            // the first item.
            var chosen = if (choices != null) choices.optInt(i) else 0
            if (allowed.size == 1 || lunch.optString("mode") == "fixed") chosen = allowed[0]
            if (chosen !in allowed) return null
            val m = menu[chosen] ?: return null
            if (m.optInt("in_stock", 1) == 0) return null
            val t = m.optString("title_az").ifBlank { m.optString("title_en").ifBlank { m.optString("title_ru") } }
            components.put(JSONObject().put("id", chosen).put("title", t)); names.add(t); isKitchen = isKitchen || m.optInt("is_kitchen") == 1
        }
        if (components.length() == 0) return null
        val lunchTitle = lunch.optString("title_az").ifBlank { lunch.optString("title_en").ifBlank { lunch.optString("title_ru") } }.ifBlank { "Biznes-lanç" }
        return JSONObject().put("id", lunch.optInt("id")).put("type", "lunch")
            .put("title", "$lunchTitle: ${names.joinToString(", ")}").put("price", lunch.optDouble("price"))
            .put("qty", c.optInt("qty", 1).coerceIn(1, 50)).put("note", "")
            .put("is_kitchen", isKitchen).put("components", components)
    }

    /**
     * Resolves the selected "group:option" keys against the item's modifier groups. Returns the modifier
     * rows, the summed extra price and the joined option names, or null when a key is malformed, belongs to
     * another group, breaks a group's min/max or names an unknown option.
     */
    private fun resolveMods(
        groupIds: List<Int>,
        selected: JSONArray?,
        groups: Map<Int, JSONObject>,
    ): Triple<JSONArray, Double, String>? {
        val byGroup = HashMap<Int, MutableList<Int>>()
        val seen = HashSet<String>()
        // A repeated key counts once.
        selected?.let { a -> for (i in 0 until a.length()) {
            val key = a.optString(i)
            if (!seen.add(key)) continue
            val m = Regex("^(\\d+):(\\d+)\$").find(key) ?: return null
            // A key for a group the item does not have refuses the whole entry.
            val gid = m.groupValues[1].toInt(); if (gid !in groupIds) return null
            byGroup.getOrPut(gid) { ArrayList() }.add(m.groupValues[2].toInt())
        } }
        val mods = JSONArray(); var extra = 0.0; val names = ArrayList<String>()
        for (gid in groupIds) {
            // A group missing from the cache is skipped, so its limits go unchecked.
            val g = groups[gid] ?: continue
            val multi = g.optString("mode") == "multi"
            // A single-choice group needs exactly one option unless min_sel says otherwise. A
            // multi group allows 0..max_sel, with a default of 10 and never below 1.
            val min = g.optInt("min_sel", if (multi) 0 else 1)
            val max = if (multi) maxOf(1, g.optInt("max_sel", 10)) else 1
            val chosen = byGroup[gid].orEmpty()
            if (chosen.size < min || chosen.size > max) return null
            val options = g.optJSONArray("options") ?: JSONArray()
            for (k in chosen) {
                val o = (0 until options.length()).mapNotNull { options.optJSONObject(it) }.firstOrNull { it.optInt("k") == k } ?: return null
                val name = o.optString("name_az").ifBlank { o.optString("name_en").ifBlank { o.optString("name_ru") } }
                val ing = if (o.isNull("ingredient_id")) 0 else o.optInt("ingredient_id")
                // ingredient_id and qty are null when the option moves no stock.
                mods.put(JSONObject().put("g", gid).put("k", k).put("name", name).put("price", o.optDouble("price", 0.0))
                    .put("ingredient_id", if (ing > 0) ing else JSONObject.NULL).put("qty", if (ing > 0) o.optDouble("qty", 0.0) else JSONObject.NULL))
                extra += o.optDouble("price", 0.0); names.add(name)
            }
        }
        return Triple(mods, extra, names.joinToString(", "))
    }

    /** Name of the employee with [id] from the cached employee list. */
    private fun employeeNameById(id: Int): String? {
        val cached = store.get("cache:panel/employee-list") ?: return null
        val arr = (try { JSONObject(cached).optJSONArray("result") } catch (e: Exception) { null }) ?: return null
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optInt("id") == id) return e.optString("name")
        }
        return null
    }

    /** Server-shaped rendering: public id, normalized line fields, service fee, amount due and play clock. */
    private fun present(row: HubStore.OrderRow): JSONObject {
        val o = JSONObject(row.data.toString()).put("id", row.publicId)
        val lines = o.optJSONArray("items") ?: JSONArray()
        // Dine-in lines of a course not yet fired are held; other order types have no courses.
        val fired = maxOf(1, o.optInt("fired_course", 1))
        val ot = o.optString("order_type")
        val dine = ot.isEmpty() || ot == "dine_in"
        o.put("fired_course", fired)
        for (i in 0 until lines.length()) {
            val l = lines.optJSONObject(i) ?: continue
            l.put("done", l.optBoolean("done"))
            l.put("course", l.optInt("course", 0))
            l.put("held", dine && l.optInt("course", 0) > fired)
        }
        o.put("service_fee", serviceFee(lines, o))
        val grand = o.optDouble("total", 0.0)
        // The amount due never goes below zero when the prepaid sum exceeds the total.
        o.put("due", Math.round(maxOf(0.0, grand - o.optDouble("prepaid", 0.0)) * 100) / 100.0)
        if (!o.has("online_pay_available")) o.put("online_pay_available", false)
        presentPlay(o)
        o.remove("hub_play_end")                                // internal field, not shown
        return o
    }

    private fun presentPlay(o: JSONObject) {
        if (o.optString("order_type") != "play") {
            o.put("play_secs", JSONObject.NULL).put("play_running", false)
            if (!o.has("type_name")) o.put("type_name", "")
            return
        }
        val settled = o.optString("payment_status") == "paid" || o.optString("payment_status") == "void"
        val start = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(o.optString("created"))?.time?.div(1000)
        }.getOrNull()
        // A settled order without a play end gets a null end, which falls through to the stored
        // play_secs.
        val end = if (settled) o.optLong("hub_play_end", 0L).takeIf { it > 0 } else System.currentTimeMillis() / 1000
        // The local clock wins; a stored play_secs is used only when start or end is unknown.
        val cloud = if (o.has("play_secs") && !o.isNull("play_secs")) o.optLong("play_secs") else null
        val secs = when {
            start != null && end != null -> end - start
            cloud != null -> cloud
            // With a start but no end, the session is counted up to now, even when the order is
            // settled.
            start != null -> System.currentTimeMillis() / 1000 - start
            else -> 0L
        }
        // The value is clamped into the Int range, so a clock that runs backwards shows 0.
        o.put("play_secs", secs.coerceIn(0, Integer.MAX_VALUE.toLong()).toInt()).put("play_running", !settled)
        // A blank type name falls back to the cached play type's name.
        if (o.optString("type_name").isBlank()) o.put("type_name", typeConfig("play")?.optString("name")?.trim().orEmpty())
    }

    private fun isDone(data: JSONObject): Boolean = data.optString("status", "new") == "done"

    private fun isPaidOnline(data: JSONObject): Boolean =
        data.optString("payment_status") == "paid" && data.optString("payment_provider") == "azericard"

    /** The order type's entry in the cached `cache:hub/ordertypes` answer, or null. */
    private fun typeConfig(orderType: String): JSONObject? {
        val cached = store.get("cache:hub/ordertypes") ?: return null
        return try { JSONObject(cached).optJSONObject("result")?.optJSONObject("types")?.optJSONObject(orderType) } catch (e: Exception) { null }
    }

    private fun serviceFee(lines: JSONArray, order: JSONObject): Double {
        val pct = order.optDouble("service_pct", 0.0)
        if (pct <= 0 || order.optBoolean("service_off")) return 0.0
        // The fee is in cents. For example, a 25.00 base at 10% gives round(25.00 × 10) / 100 =
        // 2.50.
        return Math.round(beforeFee(lines, order) * pct) / 100.0
    }

    /**
     * Without an order there is no bill discount and no service fee, only the line nets plus
     * delivery.
     */
    private fun total(lines: JSONArray, order: JSONObject? = null): Double =
        // Delivery lines are outside the discount base and are added on their own.
        Math.round((beforeFee(lines, order) + deliveryNet(lines) + (if (order != null) serviceFee(lines, order) else 0.0)) * 100) / 100.0

    /** Delivery lines stay out of the discount base. */
    private fun isDeliveryLine(l: JSONObject) = l.optString("type") == "delivery"

    private fun lineNet(l: JSONObject): Double {
        val gross = Math.round(l.optDouble("price", 0.0) * l.optDouble("qty", 0.0) * 100) / 100.0
        val v = l.optDouble("disc_value", 0.0)
        val amt = if (v <= 0 || gross <= 0) 0.0
            else when (l.optString("disc_kind")) { "pct" -> gross * minOf(100.0, v) / 100; "amount" -> v; else -> 0.0 }
        // A line discount is capped at the gross and cannot go negative. For example, 12.00 with a
        // 15.00 amount discount nets 0.
        return gross - Math.round(minOf(gross, maxOf(0.0, amt)) * 100) / 100.0
    }

    private fun deliveryNet(lines: JSONArray): Double {
        var d = 0.0
        for (i in 0 until lines.length()) { val l = lines.optJSONObject(i) ?: continue; if (isDeliveryLine(l)) d += lineNet(l) }
        return d
    }

    /**
     * Rebuilds the delivery fee line of an unpaid delivery order from its zone: the fee is dropped once the
     * goods reach the zone's free threshold, and discount fields of the previous fee line carry over.
     * @return whether the items changed.
     */
    private fun applyDeliveryZone(data: JSONObject): Boolean {
        val zoneId = data.optString("delivery_zid")
        if (data.optString("order_type") != "delivery" || zoneId.isEmpty()) return false
        // A paid order keeps its fee line as it is; only unpaid orders are repriced.
        if (data.optString("payment_status") == "paid") return false
        val config = typeConfig("delivery") ?: return false
        val zones = config.optJSONArray("zones") ?: return false
        val zone = (0 until zones.length()).mapNotNull { zones.optJSONObject(it) }.firstOrNull { it.optString("id") == zoneId }
        val lines = data.optJSONArray("items") ?: JSONArray()
        val kept = JSONArray()
        var old: JSONObject? = null; var goods = 0.0
        for (i in 0 until lines.length()) {
            val l = lines.optJSONObject(i) ?: continue
            // Only the first delivery line keeps its discount fields. Every delivery line is
            // dropped and rebuilt from the zone.
            if (isDeliveryLine(l)) { if (old == null) old = l } else { kept.put(l); goods += lineNet(l) }
        }
        val freeFrom = zone?.optDouble("free_from", 0.0) ?: 0.0
        // An unknown zone drops the fee line. For example, with free_from 30 and goods of 32.50
        // the fee is 0.
        val fee = if (zone == null || (freeFrom > 0 && goods >= freeFrom)) 0.0 else zone.optDouble("price", 0.0)
        if (zone != null && fee > 0) {
            val name = zone.optString("name_az").ifBlank { zone.optString("name_ru").ifBlank { zone.optString("name_en") } }
            val line = JSONObject().put("id", 0).put("type", "delivery").put("title", "Çatdırılma · $name")
                .put("price", fee).put("qty", 1).put("note", "").put("is_kitchen", false).put("course", 0)
            old?.let { for (k in listOf("disc_kind", "disc_value", "disc_by", "disc_reason")) if (it.has(k)) line.put(k, it.get(k)) }
            kept.put(line)
        }
        // Comparing the JSON text prevents a no-op rebuild from marking the items dirty.
        if (kept.toString() == lines.toString()) return false
        data.put("items", kept)
        data.put("total", total(kept, data))
        return true
    }

    /**
     * Goods subtotal after line discounts and the bill discount (manual, else automatic), without delivery
     * lines and the service fee. With an id list only matching menu lines count toward the discount base.
     */
    private fun beforeFee(lines: JSONArray, order: JSONObject?): Double {
        // A manual discount replaces the automatic one.
        val manual = order?.optDouble("disc_value", 0.0)?.let { it > 0 } == true
        // A manual discount uses disc_menu_ids, otherwise auto_menu_ids. With no list, every
        // non-delivery line counts toward the base.
        val autoIds = (if (order == null) null else order.optJSONArray(if (manual) "disc_menu_ids" else "auto_menu_ids"))
            ?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }
        fun disc(base: Double, kind: String, value: Double): Double {
            if (value <= 0 || base <= 0) return 0.0
            val d = when (kind) { "pct" -> base * minOf(100.0, value) / 100; "amount" -> value; else -> 0.0 }
            return Math.round(minOf(base, maxOf(0.0, d)) * 100) / 100.0
        }
        var sub = 0.0; var eligible = 0.0
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            if (isDeliveryLine(l)) continue
            // The quantity is read as an Int here while lineNet reads a double, so a fractional
            // quantity counts differently in the two.
            val gross = Math.round(l.optDouble("price", 0.0) * l.optInt("qty") * 100) / 100.0
            val net = gross - disc(gross, l.optString("disc_kind"), l.optDouble("disc_value", 0.0))
            sub += net
            val ty = l.optString("type")
            // Only plain menu lines can match the id list.
            if (autoIds == null || ((ty.isEmpty() || ty == "menu") && l.optInt("id") in autoIds)) eligible += net
        }
        sub = Math.round(sub * 100) / 100.0
        eligible = Math.round(eligible * 100) / 100.0
        val billDisc = if (order == null) 0.0
            else if (manual) disc(if (autoIds != null) eligible else sub, order.optString("disc_kind"), order.optDouble("disc_value", 0.0))
            else disc(eligible, order.optString("auto_kind"), order.optDouble("auto_value", 0.0))
        return Math.round((sub - billDisc) * 100) / 100.0
    }

    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun notFound(): HubAnswer = HubAnswer.error(text("hub_err_order_not_found"))
    private fun unauthorized(): HubAnswer = HubAnswer.error(text("hub_err_unauthorized"))

    private sealed class Result {
        class Ok(val dirty: Set<String>, val result: JSONObject) : Result()
        class Fail(val message: String) : Result()
    }

    companion object {
        const val KEY_HUB_TS = "_hub_ts"
        const val KEY_MODS = "cache:panel/modgroup-list"
        const val KEY_CATS = "cache:panel/category-list"
        const val KEY_ORDER_TYPES = "cache:hub/ordertypes"
        const val KEY_PLAY_END = "hub_play_end"
        const val KEY_LUNCH = "cache:hub/bizlunch"
        const val KEY_COMBO = "cache:hub/combos"
        const val BANQUET_MAX_ITEMS = 60
        const val BANQUET_MAX_QTY = 99
        const val BANQUET_MAX_PRICE = 99999.0
        const val KEY_GUESTS = "cache:hub/guests"

        val ORDER_TYPES: Set<String> = setOf("dine_in", "pickup", "delivery", "play")

        private val keysByStore = WeakHashMap<HubStore, HubClientKeys>()

        /** Keeps at most 40 characters, and of those only ASCII letters, digits, '_' and '-'. */
        fun cleanClientKey(raw: String): String =
            raw.take(40).filter { (it.isLetterOrDigit() && it.code < 128) || it == '_' || it == '-' }

        /**
         * There is one key memory per store instance. The weak map drops it once the store is
         * gone.
         */
        private fun clientKeys(store: HubStore): HubClientKeys = synchronized(keysByStore) {
            keysByStore.getOrPut(store) { HubClientKeys() }
        }

        /**
         * Today's view of the cached business lunches: for lunches with `courses_raw`, `courses_today` holds
         * today's courses with their items from the menu, and `available_now` tells whether the lunch is active,
         * served today and inside its time window by the local clock. Weekdays are numbered Mo=1 .. Su=7.
         */
        fun lunchesNow(cached: JSONArray, menu: Map<Int, JSONObject>): JSONArray {
            val cal = Calendar.getInstance()
            // Calendar counts Sunday as 1, so (1 + 5) % 7 + 1 = 7 and Monday gives (2 + 5) % 7 + 1
            // = 1.
            val dow = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1   // Mo=1 .. Su=7
            val hm = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            val out = JSONArray()
            for (i in 0 until cached.length()) {
                val l = JSONObject(cached.optJSONObject(i)?.toString() ?: continue)
                val raw = l.optJSONObject("courses_raw")
                if (raw == null) { out.put(l); continue }
                val days = l.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
                // Blank endpoints mean the whole day.
                val from = l.optString("time_from").ifBlank { "00:00" }; val to = l.optString("time_to").ifBlank { "23:59" }
                val courses = raw.optJSONArray(if (l.optString("mode") == "daily") dow.toString() else "all") ?: JSONArray()
                val today = JSONArray()
                for (j in 0 until courses.length()) {
                    val c = courses.optJSONObject(j) ?: continue
                    val ids = c.optJSONArray("items") ?: JSONArray()
                    val items = JSONArray()
                    for (k in 0 until ids.length()) {
                        // Items missing from the menu are dropped; sold-out ones stay with their in_stock flag.
                        val m = menu[ids.optInt(k)] ?: continue
                        items.put(JSONObject().put("id", m.optInt("id"))
                            .put("title_az", m.optString("title_az")).put("title_en", m.optString("title_en")).put("title_ru", m.optString("title_ru"))
                            .put("image", m.optString("image")).put("in_stock", m.optInt("in_stock", 1)))
                    }
                    today.put(JSONObject().put("name_az", c.optString("name_az")).put("name_en", c.optString("name_en")).put("name_ru", c.optString("name_ru")).put("items", items))
                }
                // Times are compared as zero-padded "HH:mm" text, so the window is inclusive and
                // cannot span midnight.
                val available = l.optInt("active") == 1 && dow in days && hm >= from && hm <= to && today.length() > 0
                out.put(l.put("available_now", available).put("courses_today", today))
            }
            return out
        }
    }
}

/*
 * Keeps the whole point-of-sale cart as Compose snapshot state. load fetches six lists
 * concurrently, and menu, byId and the category views are derived from them and from the chosen
 * order type. Items go into three carts: cart holds plain lines keyed by menu id, modCart holds
 * modifier, weighed and serial lines by position, and lunchCart holds lunch, combo and banquet
 * lines. addItem and pickCombo either add at once or set the single dialog slot, and each add
 * helper a dialog commits through clears that slot again. Notes live in one map keyed per line, so
 * index-keyed mod notes must be shifted before a modCart line is removed; itemsJson turns all
 * three carts into the order payload.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.ShopMath
import az.noqta.desktop.core.b
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.shop.ShopClient
import az.noqta.desktop.shop.serialNote
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Xüsusi “qrup”: biznes nahar. */
const val LUNCH_KEY = "__lunch"

/** Xüsusi “qrup”: kombo siyahısı. */
const val COMBO_KEY = "__combo"

const val SIZE_SET = -1 // xüsusi marker dəyəri

/**
 * The POS cart engine: menu load, categories, the per-item add decision, price maths,
 * banquet/combo assembly and [itemsJson]. The picker dialogs (Mods/Weight/Serial/Combo) commit back
 * through the `add*` helpers here. [onCardCode] receives a scan-looking code that matches no item.
 */
class PosEngine(
    val branchId: Int,
    type: String,
) {
    // -- state ---------------------------------------------------------------
    var orderType by mutableStateOf(type)

    /**
     * Only in-stock rows survive load, and prices here are untouched; shopPrice, banquetDishes and
     * the banquet name lookups rely on that.
     */
    var rawMenu by mutableStateOf(listOf<MenuItem>())

    /** Menu with prices adjusted for the active order type — recomputed on switch. */
    val menu by derivedStateOf { rawMenu.map { it.copy(price = it.typedPrice(orderType, pricePct)) } }
    /**
     * Lookup over the type-adjusted menu. linePrice and addVariant read prices and presence from
     * here, and categoryCourse reads the dish's category from it.
     */
    val byId by derivedStateOf { menu.associateBy { it.id } }
    /**
     * Same rows with unadjusted prices. They feed the level-price ratio in shopPrice and the
     * banquet names in addBanquet.
     */
    private val rawById by derivedStateOf { rawMenu.associateBy { it.id } }
    var categories by mutableStateOf(listOf<Category>())
    var lunches by mutableStateOf(listOf<Lunch>())
    var lunchTitle by mutableStateOf("") // the lunch section's own title
    var combos by mutableStateOf(listOf<Combo>())
    var modGroups by mutableStateOf<Map<Int, ModGroup>>(emptyMap())
    var orderTypes by mutableStateOf<Map<String, TypeCfg>>(emptyMap())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    /**
     * null shows every category. The two virtual keys skip the top-level test in visible, so they
     * do not filter the item list.
     */
    var category by mutableStateOf<String?>(null) // includes "__lunch" / "__combo" virtual tiles
    var subCategory by mutableStateOf<String?>(null)
    var search by mutableStateOf("")

    /** Called with a scanned code (6+ chars) that matches no menu item. */
    var onCardCode: ((String) -> Unit)? = null

    // -- cart ---------------------------------------------------------------
    var cart by mutableStateOf(listOf<CartLine>())
    /**
     * Addressed by position, not by id, because two lines of one dish can differ in mods, size,
     * weight or serial; index-keyed notes depend on this order.
     */
    var modCart by mutableStateOf(listOf<ModPick>())
    /**
     * Holds lunch, combo and banquet lines together. The combo and banquet flags tell them apart
     * in the duplicate checks and in itemsJson.
     */
    var lunchCart by mutableStateOf(listOf<LunchPick>())
    /**
     * Default course for every line that has no course of its own, used both by lineCourse and by
     * itemsJson.
     */
    var newCourse by mutableStateOf<Int?>(null)
    /**
     * Course overrides for plain cart lines, keyed by menu id; minus and removeLine drop the entry
     * when its line goes.
     */
    var cartCourse by mutableStateOf<Map<String, Int>>(emptyMap())

    // -- picker dialog (one at a time)
    var dialog by mutableStateOf<EngineDialog?>(null)
    /**
     * Line notes: plain cart lines use "p:<id>", and mod lines use modKey, whose key for weighed
     * or noted lines includes the line index.
     */
    var notes by mutableStateOf<Map<String, String>>(emptyMap())

    var shop by mutableStateOf(false) // shop mode
    var shopClient by mutableStateOf<ShopClient?>(null) // for the per-customer level price
    var clothing by mutableStateOf(false) // clothing hides serial capture

    /**
     * Upper bound for every quantity clamp, except in plus outside shop mode, where no cap
     * applies.
     */
    val qtyMax get() = ShopMath.qtyMax(shop)
    val lang get() = I18n.lang
    val typeCfg get() = orderTypes[orderType]
    /**
     * Falls back to 0.0 when the active order type has no config entry.
     */
    val pricePct get() = typeCfg?.pricePct ?: 0.0
    val dineIn get() = orderType == "dine_in"

    // -- price maths --------------------------------------------------------

    /** levelPrice over the raw menu row's prices. */
    fun shopPrice(id: String, base: Double): Double {
        // Base passes through unchanged when there is no client, when shop mode is off, or when
        // the id is missing from rawMenu.
        val c = shopClient ?: return base
        if (!shop) return base
        val raw = rawById[id] ?: return base
        // The client's ratio comes from the raw row's price and level prices, but it is applied to
        // the given base, which may already be type-adjusted or include extras.
        return ShopMath.levelPrice(base, c.ratio(raw.price, raw.levelPrices))
    }

    /** Order-type-adjusted base × level price — what every cart line prices at. */
    fun linePrice(id: String): Double = shopPrice(id, byId[id]?.price ?: 0.0)

    // -- totals -------------------------------------------------------------
    val hasNew get() = cart.isNotEmpty() || lunchCart.isNotEmpty() || modCart.isNotEmpty()

    /**
     * Plain lines are repriced on every read through linePrice, so an order-type or client change
     * moves them. Lunch and mod lines keep the price stored when they were added.
     */
    val cartTotal: Double
        get() = cart.sumOf { linePrice(it.id) * it.qty } +
                lunchCart.sumOf { it.price * it.qty } +
                modCart.sumOf { it.price * it.qty }
    /**
     * Counts units, not lines; a weighed line counts as one.
     */
    val cartCount get() = cart.sumOf { it.qty } + lunchCart.sumOf { it.qty } + modCart.sumOf { it.qty }

    // -- categories ---------------------------------------------------------
    private val parentOf: Map<String, String?> get() = categories.associate { it.id to it.parentId }
    /**
     * Goes up one level only: a subcategory yields its parent id, and a top-level or unknown id
     * yields itself; null stays null.
     */
    fun topOf(catId: String?): String? = catId?.let { parentOf[it] ?: it }

    /** categories restricted to top-levels that have in-stock items. */
    val presentCategories: List<Category>
        get() {
            // Top-level ids that at least one in-stock item falls under.
            val tops = menu.mapNotNull { topOf(it.categoryId) }.toSet()
            return categories.filter { it.parentId == null && it.id in tops }
        }

    /** present subcategories of the selected top-level (drill-down row). */
    val presentSubs: List<Category>
        get() {
            val ids = menu.map { it.categoryId }.toSet()
            // Direct children of the selected category that hold items themselves; a subcategory
            // whose items sit only deeper down is left out.
            return categories.filter { it.parentId != null && it.parentId == category && it.id in ids }
        }

    // -- visible items (category / subcategory / search filter) --------------
    val visible: List<MenuItem>
        get() {
            // The search text is trimmed once; an empty query keeps every item that passes the
            // category filters.
            val q = search.trim()
            return menu.filter { m ->
                if (category != null && category != "__lunch" && category != "__combo" &&
                    topOf(m.categoryId) != category
                ) return@filter false
                if (subCategory != null && m.categoryId != subCategory) return@filter false
                if (q.isEmpty()) return@filter true
                // A hit is a case-insensitive substring of the current-language or Azerbaijani
                // title, or an exact barcode match.
                m.title(lang).contains(q, ignoreCase = true) ||
                        m.title("az").contains(q, ignoreCase = true) ||
                        m.barcode == q
            }
        }

    /** qty already ordered per item, for the tile badges. */
    val tileCounts: Map<String, Int>
        get() {
            // Sums cart and modCart quantities per menu id; lunch, combo and banquet lines are not
            // counted.
            val out = HashMap<String, Int>()
            cart.forEach { out[it.id] = (out[it.id] ?: 0) + it.qty }
            modCart.forEach { out[it.menuId] = (out[it.menuId] ?: 0) + it.qty }
            return out
        }

    /** The item's modifier groups that are loaded. */
    fun modSetsOf(item: MenuItem): List<Int> = item.modgroupIds.filter { it in modGroups }

    // -- load ---------------------------------------------------------------
    suspend fun load() = coroutineScope {
        // All six requests start at once inside coroutineScope. load returns only after every one
        // finishes, and an exception thrown by one cancels the rest.
        val menuJob = async(block = PosEngineLoadMenuRClosure2x1(this@PosEngine))
        val catJob = async(block = PosEngineLoadCatRClosure2x1())
        val lunchJob = async(block = PosEngineLoadLunchRClosure2x1(this@PosEngine))
        val comboJob = async(block = PosEngineLoadComboRClosure2x1(this@PosEngine))
        val modJob = async(block = PosEngineLoadModRClosure2x1())
        val typeJob = async(block = PosEngineLoadTypesRClosure2x1(this@PosEngine))
        (catJob.await() as? ApiResult.Ok)?.let { categories = objs(it.result).map(Category::of) }
        (typeJob.await() as? ApiResult.Ok)?.let { orderTypes = TypeCfg.mapOf(it.result) }
        // Only a menu failure is recorded in error; failures of the other five requests leave
        // their lists as they were.
        when (val m = menuJob.await()) {
            is ApiResult.Ok -> rawMenu = objs(m.result).map(MenuItem::of).filter { it.inStock }
            is ApiResult.Err -> error = m.message
        }
        // The lunch request returns the whole envelope, so the section title can be read from its
        // root beside the list. Only lunches flagged available_now are kept.
        val l = lunchJob.await()
        if (l.ok) {
            lunches = objs(l.result).filter { it.b("available_now") }.map(Lunch::of)
            lunchTitle = l.root.s("section_title").trim()
        }
        (comboJob.await() as? ApiResult.Ok)?.let { raw ->
            combos = objs(raw.result).filter { it.b("available") }.map(Combo::of)
        }
        (modJob.await() as? ApiResult.Ok)?.let { raw ->
            modGroups = objs(raw.result).map(ModGroup::of).associateBy { it.id }
        }
        // Cleared even after a menu error, so callers stop waiting whether or not error was set.
        loading = false
    }

    // -- the per-item add decision -------------------------------------------
    /** Serial wins over weight. */
    fun addItem(item: MenuItem) {
        // Order decides which path wins: serial capture first (shop mode, not clothing), then
        // weight, then a direct add only when the item has no loaded modifier groups and no sizes.
        // Anything else opens the mods dialog; for example, a sized item without modifiers still
        // opens Mods so a size can be picked.
        when {
            shop && !clothing && item.serialReq -> dialog = EngineDialog.Serial(item)
            item.byWeight -> dialog = EngineDialog.Weight(item)
            modSetsOf(item).isEmpty() && !item.sized -> plus(item.id)
            else -> dialog = EngineDialog.Mods(item)
        }
    }

    fun plus(id: String) {
        // Outside shop mode there is no cap; in shop mode an existing line stops at qtyMax.
        val cap = if (shop) qtyMax else Int.MAX_VALUE
        // An existing line grows by one, e.g. qty 2 becomes 3. Otherwise a new line with qty 1 is
        // appended at the end.
        cart = if (cart.any { it.id == id }) cart.map { if (it.id == id) it.copy(qty = minOf(cap, it.qty + 1)) else it }
        else cart + CartLine(id, 1)
    }

    /** Adds a variant by menu id; false when it isn't on the menu. */
    fun addVariant(menuId: String): Boolean {
        // An unknown id leaves the cart and the dialog untouched, so the caller can react to
        // false.
        byId[menuId] ?: return false
        plus(menuId)
        dialog = null
        return true
    }

    fun setQty(id: String, q: Int) {
        // Clamps to 1..qtyMax even outside shop mode; an id not in the cart changes nothing.
        cart = cart.map { if (it.id == id) it.copy(qty = q.coerceIn(1, qtyMax)) else it }
    }

    /** Qty edit for a modCart line, clamped like setQty. Only lines without grams or a note
     * change — weighed/serial/note lines are 1×1 by construction. */
    fun setModQty(i: Int, q: Int) {
        // Weighed and noted lines at index i stay as they are, and an out-of-range i changes
        // nothing.
        modCart = modCart.mapIndexed { j, x ->
            if (j == i && x.grams == 0 && x.note.isEmpty()) x.copy(qty = q.coerceIn(1, qtyMax)) else x
        }
    }

    /** −1 dropping to 0 removes the line. */
    fun minus(id: String) {
        // An id not in the cart is a no-op.
        val line = cart.firstOrNull { it.id == id } ?: return
        // The course override is dropped together with the line, so a later re-add starts from the
        // default course.
        if (line.qty <= 1) cartCourse = cartCourse - id
        cart = if (line.qty <= 1) cart.filter { it.id != id } else cart.map { if (it.id == id) it.copy(qty = it.qty - 1) else it }
    }

    fun removeLine(id: String) {
        cart = cart.filter { it.id != id }
        cartCourse = cartCourse - id
    }

    // -- courses ----------------------------------------------------------------

    /** The course a dish's category defaults to, walking the parent chain up to 3 levels. */
    fun categoryCourse(menuId: String?): Int {
        // Walks at most three categories, the dish's own, its parent and its grandparent, and
        // returns the first course set. For example, a dish in a subcategory without a course,
        // whose parent has course 2, gets course 2.
        val cats = categories.associateBy { it.id }
        var cid = menuId?.let { byId[it]?.categoryId }
        repeat(3) {
            val c = cid?.let { cats[it] }
            c?.course?.let { return it }
            // An unknown dish, a missing category, or running off the top of the chain all fall
            // back to course 1.
            if (c == null) return 1
            cid = c.parentId
        }
        return 1
    }

    /** Effective course for a line: own override > new-course default > category course. */
    fun lineCourse(menuId: String?, own: Int?): Int = own ?: newCourse ?: if (menuId == null) 1 else categoryCourse(menuId)

    fun setItemCourse(id: String, c: Int?) {
        // null clears the override, so lineCourse falls back to newCourse or to the category
        // course.
        cartCourse = if (c == null) cartCourse - id else cartCourse + (id to c)
    }

    fun setModCourse(i: Int, c: Int?) {
        modCart = modCart.mapIndexed { j, x -> if (j == i) x.copy(course = c) else x }
    }

    fun setLunchCourse(i: Int, c: Int?) {
        lunchCart = lunchCart.mapIndexed { j, x -> if (j == i) x.copy(course = c) else x }
    }

    // -- line-level qty edits ------------------------------------------------------

    /** +/- on a lunch line. ≤0 drops the line, like minus(). */
    fun lunchQty(i: Int, d: Int) {
        val l = lunchCart.getOrNull(i) ?: return
        // d is a signed step: qty 1 with d = -1 gives 0, which removes the line, while increases
        // stop at qtyMax.
        val q = l.qty + d
        lunchCart = if (q <= 0) lunchCart.filterIndexed { j, _ -> j != i }
        else lunchCart.mapIndexed { j, x -> if (j == i) x.copy(qty = minOf(qtyMax, q)) else x }
    }

    /** +/- on a modCart line. Weighed/serial/note lines are 1×1 by construction → no-op. */
    fun modQty(i: Int, d: Int) {
        val l = modCart.getOrNull(i) ?: return
        val q = l.qty + d
        // Notes must move before the line disappears, because shiftModNotes reads modCart at the
        // old indices.
        if (q <= 0) shiftModNotes(i)
        modCart = when {
            q <= 0 -> modCart.filterIndexed { j, _ -> j != i }
            // Weighed and noted lines keep qty 1; only a drop to 0 affects them.
            l.grams > 0 || l.note.isNotEmpty() -> modCart
            else -> modCart.mapIndexed { j, x -> if (j == i) x.copy(qty = minOf(qtyMax, q)) else x }
        }
    }

    fun removeMod(i: Int) {
        // Same ordering as in modQty: shift the notes first, then drop the line.
        shiftModNotes(i)
        modCart = modCart.filterIndexed { j, _ -> j != i }
    }

    /** Moves index-keyed mod notes down past removed line [i]; call before modCart changes. */
    private fun shiftModNotes(i: Int) {
        // Works on a local copy of the map and assigns notes once at the end.
        var n = notes
        val moved = HashMap<String, String>()
        modCart.forEachIndexed { j, p ->
            if (j < i || (p.grams <= 0 && p.note.isEmpty())) return@forEachIndexed
            val k = modKey(p, j)
            val v = n[k]
            n = n - k
            if (j > i && v != null) moved[modKey(p, j - 1)] = v
        }
        notes = n + moved
    }

    fun removeLunch(i: Int) {
        lunchCart = lunchCart.filterIndexed { j, _ -> j != i }
    }

    // -- scanner ----------------------------------------------------------------
    fun scanCode(code: String) {
        // Empty barcodes are excluded, so an empty scan never matches an item that has no barcode.
        val hit = menu.find { it.barcode.isNotEmpty() && it.barcode == code }
        when {
            hit != null -> {
                addItem(hit)
                // only toast when the item didn't ask a follow-up question (serial/mods/weight)
                if (dialog == null) Toast.show(tr("desk_scan_added", hit.title(lang)))
            }
            // An unknown code of six or more characters goes to onCardCode when one is set;
            // anything else ends in a not-found toast.
            code.length >= 6 && onCardCode != null -> onCardCode?.invoke(code)
            else -> Toast.show(tr("desk_scan_not_found", code))
        }
    }

    // -- search Enter -------------------------------------------------------------
    fun searchEnter() {
        // Enter tries, in order: an exact barcode match, a single remaining visible item, a card
        // code of six or more characters, and then a toast for any other non-empty text.
        val code = search.trim()
        val v = visible
        val byCode = menu.find { it.barcode.isNotEmpty() && it.barcode == code }
        when {
            byCode != null -> {
                addItem(byCode)
                search = ""
            }
            v.size == 1 -> {
                addItem(v[0])
                search = ""
            }
            code.length >= 6 && onCardCode != null -> {
                search = ""
                onCardCode?.invoke(code)
            }
            // When none of the branches applies, the search is kept; only an add or a card code
            // clears it.
            code.isNotEmpty() -> Toast.show(tr("barcode_not_found"))
        }
    }

    // -- per-option helpers the picker dialogs commit through ----------------
    fun addWeighed(item: MenuItem, grams: Int) {
        // The note is the label shown for the weight: ShopMath's amount text in shop mode,
        // otherwise the gram count with a "q" suffix, e.g. 250 grams gives "250 q".
        val note = when {
            shop -> ShopMath.amountSuffix(grams, item.measureUnit)
            else -> "${grams} q"
        }
        // Weighed lines are added with qty 1 and carry their grams, which makes itemsJson send
        // weight_g. The unit price is the level price in shop mode, otherwise item.price.
        modCart = if (shop) modCart + ModPick(item.id, emptyList(), note, weighedPrice(shopPrice(item.id, item.price), grams), 1, grams)
        else modCart + ModPick(item.id, emptyList(), note, weighedPrice(item.price, grams), 1, grams)
        dialog = null
    }

    /** The per-unit price a weighed line of [item] is figured from, as [addWeighed] prices it. */
    fun weighUnitPrice(item: MenuItem): Double = if (shop) shopPrice(item.id, item.price) else item.price

    fun addSerial(item: MenuItem, serial: String) {
        // The serial is stored as the note. A serial already in the cart for this item is not
        // added again, but the dialog still closes.
        val note = serialNote(serial)
        // skip a serial that is already in the cart
        if (modCart.none { it.menuId == item.id && it.note == note }) {
            modCart = modCart + ModPick(item.id, emptyList(), note, shopPrice(item.id, item.price), 1, 0, 0, note, null)
        }
        dialog = null
    }

    /** Modifier groups + the size group for the mods dialog. */
    fun groupsFor(item: MenuItem): List<PickGroup> {
        val out = mutableListOf<PickGroup>()
        // The size group comes first, with id -1 and exactly one choice required; addMods later
        // recognises that choice by its "-1:" prefix.
        if (item.sized) {
            // The group title is a portion wording when the full size comes first, the pack label
            // for shop items outside clothing mode, and otherwise a size wording.
            val name = when {
                item.fullFirst -> when (lang) { "en" -> "Portion"; "ru" -> "Порция"; "tr" -> "Porsiyon"; else -> "Porsiya" }
                shop && !clothing -> tr("desk_shop_pack")
                else -> when (lang) { "en" -> "Size"; "ru" -> "Размер"; "tr" -> "Boyut"; else -> "Ölçü" }
            }
            // A full option carries no price. Other options carry the type-adjusted size price
            // minus the item price, rounded to cents; e.g. an adjusted 6.5 against 5.0 shows 1.5.
            out.add(PickGroup(-1, name, false, 1, 1, item.sizes.map { s ->
                if (s.full) PickOption(s.k, s.name(lang), "", 0.0)
                else PickOption(s.k, s.name(lang), s.name("az"), Math.round((typeAdjust(s.price, pricePct) - item.price) * 100) / 100.0)
            }))
        }
        // Modifier groups that are not loaded are skipped, so the dialog can show fewer groups
        // than the item lists.
        modSetsOf(item).forEach { gid ->
            val g = modGroups[gid] ?: return@forEach
            out.add(PickGroup(g.id, g.name(lang), g.multi, g.minSel, g.maxSel, g.options.map { PickOption(it.k, it.name(lang), it.name("az"), it.price) }))
        }
        return out
    }

    fun addMods(item: MenuItem, allMods: List<String>, suffix: String, extra: Double) {
        // The size pick arrives as a "-1:" entry whose text after the last colon is the size key,
        // e.g. "-1:3" gives 3. No pick, or a non-number, gives 0.
        val size = allMods.firstOrNull { it.startsWith("-1:") }?.substringAfterLast(':')?.toIntOrNull() ?: 0
        val mods = allMods.filter { !it.startsWith("-1:") }
        // A line with the same dish, the same mods in the same order and the same size, not
        // weighed, counts as a duplicate and just gains one unit, up to qtyMax.
        val dup = modCart.indexOfFirst { it.menuId == item.id && it.mods == mods && it.size == size && it.grams == 0 }
        modCart = if (dup >= 0) modCart.mapIndexed { j, x -> if (j == dup) x.copy(qty = minOf(qtyMax, x.qty + 1)) else x }
        else modCart + ModPick(item.id, mods, suffix, if (shop) shopPrice(item.id, item.price + extra) else item.price + extra, 1, 0, size)
        dialog = null
    }

    // -- combos ---------------------------------------------------------------
    fun pickCombo(cb: Combo) {
        if (cb.banquet) {
            dialog = EngineDialog.BanquetD(cb)
            return
        }
        // A slot resolves by itself only when exactly one option is in stock; no in-stock option,
        // or several, leave null.
        val out = cb.slots.map { s -> s.options.filter { it.inStock }.singleOrNull() }
        // If every slot resolved, the combo goes straight into the cart; otherwise the combo
        // dialog asks for the choices.
        if (out.all { it != null }) addCombo(cb, out.filterNotNull())
        else dialog = EngineDialog.ComboD(cb)
    }

    fun addCombo(cb: Combo, picked: List<ComboItem>) {
        // Components are named in Azerbaijani and appended to the localized combo title after a
        // colon.
        val comps = (cb.fixed + picked).map { it.title("az") }
        val t = cb.title(lang) + if (comps.isEmpty()) "" else ": " + comps.joinToString(", ")
        // Base price plus each picked extra, rounded to cents before the order-type adjustment.
        val price = Math.round((cb.price + picked.sumOf { it.extra }) * 100) / 100.0
        val choices = picked.map { it.id }
        // A combo line with the same id and the same choices gains a unit instead of becoming a
        // new line.
        val dup = lunchCart.indexOfFirst { it.combo && it.lunchId == cb.id && it.choices == choices }
        lunchCart = if (dup >= 0) lunchCart.mapIndexed { j, x -> if (j == dup) x.copy(qty = minOf(qtyMax, x.qty + 1)) else x }
        else lunchCart + LunchPick(cb.id, choices, t, typeAdjust(price, pricePct), comps, 1, combo = true, banquet = false)
        dialog = null
    }

    /** Catalog dishes eligible for the banquet builder. */
    fun banquetDishes(cb: Combo): List<BqDish> {
        // Only in-stock allowed entries count; with allItems, every in-stock, non-weighed dish
        // qualifies. Ids that are not numbers become 0.
        val allowed = cb.allowed.filter { it.inStock }.map { it.id }.toSet()
        // Reads rawMenu, so dishes carry their unadjusted prices.
        return rawMenu.filter { m ->
            m.inStock && !m.byWeight && if (cb.allItems) true else (m.id.toIntOrNull() ?: 0) in allowed
        }.map { m ->
            BqDish(m.id.toIntOrNull() ?: 0, m.title(lang), listOf(m.az, m.en, m.ru).filter { it.isNotBlank() }, m.price, m.categoryId)
        }
    }

    fun banquetCats(): List<BqCat> = categories.map { BqCat(it.id, it.name(lang)) }

    fun addBanquet(cb: Combo, items: List<Pair<Int, Int>>, price: Double, edit: Int? = null) {
        val names = rawById
        val comps = BanquetCombo.parts(items, PosEngineAddBanquetCompsClosure(names))
        val t = BanquetCombo.title(cb.title(lang), items, PosEngineAddBanquetTClosure(names, this))
        // prev is null when edit is null or out of range, and the banquet is then appended as a
        // new line.
        val prev = edit?.let { lunchCart.getOrNull(it) }
        // an edited line keeps its qty and course
        val pick = LunchPick(cb.id, emptyList(), t, price, comps, prev?.qty ?: 1, combo = true, banquet = true, bqItems = items, course = prev?.course)
        // The given price is stored as is, without the order-type adjustment that lunches and
        // combos get.
        lunchCart = if (prev != null) lunchCart.mapIndexed { j, x -> if (j == edit) pick else x } else lunchCart + pick
        dialog = null
    }

    // -- lunch ---------------------------------------------------------------
    fun addLunch(l: Lunch, choices: List<Int>) {
        // Each course slot is matched to the choice at the same index. A slot without a matching
        // option adds no name, but the choices list is kept as passed.
        val comps = l.courses.mapIndexedNotNull { i, slot -> slot.options.find { it.id == choices.getOrNull(i) }?.title("az") }
        val t = l.title(lang) + ": " + comps.joinToString(", ")
        // Only non-combo lines are checked, so a lunch and a combo that share an id never merge.
        val dup = lunchCart.indexOfFirst { !it.combo && it.lunchId == l.id && it.choices == choices }
        lunchCart = if (dup >= 0) lunchCart.mapIndexed { j, x -> if (j == dup) x.copy(qty = minOf(qtyMax, x.qty + 1)) else x }
        else lunchCart + LunchPick(l.id, choices, t, typeAdjust(l.price, pricePct), comps, 1)
        dialog = null
    }

    // -- misc -----------------------------------------------------------------
    fun clear() {
        // Empties the three carts, the course settings and the notes; dialog, search, order type
        // and the loaded menu stay.
        cart = emptyList(); modCart = emptyList(); lunchCart = emptyList(); newCourse = null; cartCourse = emptyMap(); notes = emptyMap()
    }

    fun switchType(t: String) {
        // Only the type changes. menu and byId recompute from it, while lunch and mod lines keep
        // their stored prices.
        orderType = t
    }

    // -- order items JSON -----------------------------------------------------

    /** Key a mod line's note is stored under in [notes]. */
    fun modKey(p: ModPick, i: Int): String =
        "m:${p.menuId}|${p.mods.joinToString(",")}|${p.size}" +
                (if (p.grams > 0) "|g${p.grams}#$i" else "") +
                (if (p.note.isNotEmpty()) "|n#$i" else "") // serial lines carry their code as the note

    fun itemsJson(): String {
        // Courses are sent only for dine-in orders; every other type gets null for every line.
        fun course(own: Int?): Int? = if (dineIn) own ?: newCourse else null
        // Blank or whitespace-only notes are sent as null.
        fun note(k: String): String? = notes[k]?.trim()?.ifBlank { null }
        val items = mutableListOf<Map<String, Any?>>()
        cart.forEach { line ->
            items.add(
                mapOf(
                    "id" to line.id,
                    "qty" to line.qty,
                    "note" to note("p:${line.id}"),
                    "course" to course(cartCourse[line.id]),
                ),
            )
        }
        // Weighed lines send qty 1 with weight_g and no mods. Other mod lines send their mods, a
        // size only when above 0, and their own note (such as a serial) in preference to the notes
        // map.
        modCart.forEachIndexed { i, p ->
            items.add(
                if (p.grams > 0) mapOf(
                    "id" to p.menuId,
                    "qty" to 1,
                    "weight_g" to p.grams,
                    "note" to note(modKey(p, i)),
                    "course" to course(p.course),
                )
                else mapOf(
                    "id" to p.menuId,
                    "qty" to p.qty,
                    "mods" to p.mods,
                    "size" to p.size.takeIf { it > 0 },
                    "note" to (p.note.ifEmpty { null } ?: note(modKey(p, i))),
                    "course" to course(p.course),
                ),
            )
        }
        lunchCart.forEach { pk ->
            if (pk.banquet) {
                // Banquet lines are built by BanquetCombo.line, and the course is added
                // afterwards.
                items.add(BanquetCombo.line(pk.lunchId, pk.bqItems, pk.price, pk.qty) + mapOf("course" to course(pk.course)))
            } else {
                // Lunch and combo lines share one shape; the combo flag decides which one of
                // lunch_id and combo_id is set.
                items.add(
                    mapOf(
                        "lunch_id" to if (pk.combo) null else pk.lunchId,
                        "combo_id" to if (pk.combo) pk.lunchId else null,
                        "choices" to pk.choices,
                        "qty" to pk.qty,
                        "course" to course(pk.course),
                    ),
                )
            }
        }
        return jsonOf(items)
    }

    companion object {
        /**
         * Falls back from az to en to ru; an id not on the menu shows as "#" followed by the id.
         */
        internal fun addBanquetAz(names: Map<String, MenuItem>, id: Int): String =
            names[id.toString()]?.let { it.az.ifBlank { it.en.ifBlank { it.ru } } } ?: "#$id"
        internal fun addBanquetShown(names: Map<String, MenuItem>, engine: PosEngine, id: Int): String =
            names[id.toString()]?.title(engine.lang) ?: "#$id"
    }
}

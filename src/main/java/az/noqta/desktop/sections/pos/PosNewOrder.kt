package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.height
import az.noqta.desktop.ui.kit.DSheet
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.ClientKey
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.printing.PrintJobs
import az.noqta.desktop.staff.ui.order.CoursePickDialog
import az.noqta.desktop.staff.ui.order.NewLineCourseChip
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.DebtPicker
import az.noqta.desktop.ui.kit.DebtRules
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import java.time.LocalTime
import az.noqta.desktop.shop.ClothingPickButton
import az.noqta.desktop.shop.ClothingPickerDialog
import az.noqta.desktop.shop.ShopHoldDialog
import az.noqta.desktop.shop.ShopHolds
import az.noqta.desktop.shop.ShopClientChip
import az.noqta.desktop.shop.ShopQtyField
import az.noqta.desktop.shop.ShopAmountDialog
import az.noqta.desktop.shop.ShopSerialDialog
import az.noqta.desktop.shop.rememberShopClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A new order: the catalog on the left; the order type, table, cart, totals and submit on the right. */
@Composable
internal fun NewOrderScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // A shop branch holds a sale for a named guest ([table] or [phone]) for the days picked.
    val shop = ctx.session.isShop
    val clothing = shop && ctx.session.isClothing
    val engine = remember(bid) { PosEngine(bid, "dine_in").also { it.shop = shop; it.clothing = clothing } }
    LaunchedEffect(engine) { EngineReload(engine).execute() }
    val type = remember { mutableStateOf("dine_in") }
    val table = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val guests = remember { mutableStateOf("") }
    val zone = remember { mutableStateOf<String?>(null) }
    val employeeId = remember { mutableStateOf<String?>(null) }
    val whenOn = remember { mutableStateOf(false) }
    val whenText = remember { mutableStateOf<String?>(null) }
    val discValue = remember { mutableStateOf("") }
    val discKind = remember { mutableStateOf("pct") }
    val discReason = remember { mutableStateOf("") }
    val pendingCard = remember { mutableStateOf<Pair<String, String>?>(null) }
    // A scanned code that names no item is read as a guest card for the next order.
    LaunchedEffect(engine) { engine.onCardCode = { code -> scope.launch { GuestCardLookup(bid, code, pendingCard).execute() } } }
    val busy = remember { mutableStateOf(false) }
    val bqOn = remember { mutableStateOf(false) }
    val bqForm = remember { mutableStateOf<BanquetForm?>(null) }
    val bqTick = remember { mutableStateOf(0) }
    val debtOn = remember { mutableStateOf(false) }
    val debtGuest = remember { mutableStateOf<DebtGuest?>(null) }
    val discDeclined = remember { mutableStateOf<(() -> Unit)?>(null) }
    val discApproval = remember { mutableStateOf<Approval?>(null) }
    val holdAsk = remember { mutableStateOf<Boolean?>(null) }
    val clothPick = remember { mutableStateOf(false) }
    val tables = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val createKey = remember { ClientKey() }
    val scanFocus = remember { FocusRequester() }
    LaunchedEffect(bid) { loadTables(bid, tables) }
    val canDebt = DebtRules.canDebt(ctx.session)
    val newTable = remember { mutableStateOf("") }
    val employees = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    LaunchedEffect(bid) {
        (Api.get("panel/employee-list", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { r -> employees.value = objs(r.result).map { s(it, "id") to s(it, "name") } }
    }
    // A shop prices by the guest's level, found by the phone typed.
    val shopClient = rememberShopClient(phone.value, shop)
    LaunchedEffect(shopClient) { engine.shopClient = shopClient }
    DPage(wt("nav_new_order"), actions = {
        engine.orderTypes.filter { it.value.enabled }.keys.ifEmpty { setOf("dine_in", "pickup", "delivery") }.forEach { t ->
            PosChoice(PosLabels.type(t), type.value == t) { type.value = t; engine.switchType(t) }
        }
    }) {
        val keys = ScanKeyHandler(this, scanFocus, engine, scope, canDebt, ctx, bid, false, createKey, busy, table, phone, type, bqOn, address,
            bqForm, guests, zone, employeeId, whenOn, discValue, discReason, pendingCard, bqTick, debtOn, debtGuest, whenText, discKind, shop, discDeclined, discApproval)
        Row(Modifier.fillMaxSize().onPreviewKeyEvent(keys), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PosCatalog(engine, Modifier.weight(1f).fillMaxHeight()) { if (clothing) ClothingPickButton { clothPick.value = true } }
            Column(Modifier.width(380.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (type.value == "dine_in") {
                    PosCaption(wt("new_order_table"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        tables.value.forEach { (_, n) -> PosChoice(n, table.value == n) { table.value = if (table.value == n) "" else n } }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                        DField(wt("new_order_new_table"), newTable.value, { newTable.value = it }, Modifier.weight(1f))
                        DIconButton(Icons.Outlined.Add, wt("new_order_table_add"), onClick = {
                            if (newTable.value.isNotBlank()) scope.launch { TableCreateAction(bid, newTable.value.trim(), newTable, tables).execute() }
                        })
                        tables.value.find { it.second == table.value }?.let { t ->
                            DIconButton(Icons.Outlined.Delete, wt("new_order_table_delete"), onClick = { scope.launch { TableDeleteAction(t, tables, table).execute() } })
                        }
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                        PosPhoneField(wt("guest_phone_label"), phone.value, { phone.value = it }, Modifier.weight(1f))
                        ShopClientChip(shopClient)
                    }
                    if (type.value == "delivery") {
                        DField(wt("order_address"), address.value, { address.value = it })
                        // The zone's fee goes into the totals below.
                        engine.typeCfg?.zones?.filter { it.active }?.takeIf { it.isNotEmpty() }?.let { zs ->
                            PosCaption(wt("new_order_zone"))
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                zs.forEach { z -> PosChoice(z.name(engine.lang), zone.value == z.id) { zone.value = if (zone.value == z.id) null else z.id } }
                            }
                        }
                        DSwitch(wt("new_order_deliver_at"), whenOn.value, { whenOn.value = it })
                        if (whenOn.value) DField(wt("new_order_deliver_time"), whenText.value?.substringAfter(' ').orEmpty(), { t ->
                            whenText.value = "${DDate.today()} " + t.filter { it.isDigit() || it == ':' }.take(5)
                        })
                    }
                }
                if (employees.value.isNotEmpty()) {
                    PosCaption(wt("order_waiter"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        employees.value.forEach { (id, n) -> PosChoice(n, employeeId.value == id) { employeeId.value = if (employeeId.value == id) null else id } }
                    }
                }
                CartLines(engine)
                DSwitch(wt("bq_title"), bqOn.value, { on ->
                    bqOn.value = on
                    if (on && bqForm.value == null) bqForm.value = BanquetForm(DDate.today().plusDays(1).atTime(18, 0), "", false)
                })
                bqForm.value?.takeIf { bqOn.value }?.let { f ->
                    DDateField(f.at?.toLocalDate(), onChange = { d -> bqForm.value = f.copy(at = d.atTime(f.at?.toLocalTime() ?: LocalTime.of(18, 0))) })
                    DField(wt("bq_note"), f.note, { bqForm.value = f.copy(note = it) })
                    DSwitch(wt("bq_kitchen_on"), f.kitchen, { bqForm.value = f.copy(kitchen = it) })
                }
                if (canDebt && !bqOn.value) {
                    DSwitch(wt("debt_now"), debtOn.value, { debtOn.value = it })
                    if (debtOn.value) DebtPicker(debtGuest.value, { debtGuest.value = it })
                }
                PosNewOrderNewOrderScreenClosure5x3x3x1(
                    engine, engine.typeCfg?.zones?.find { it.id == zone.value }, type, scope, bid, canDebt, ctx, false, createKey, shop, clothing,
                    pendingCard, busy, bqOn, discValue, discKind, discReason, table, phone, address, bqForm, guests, zone, employeeId,
                    whenOn, bqTick, scanFocus, debtOn, debtGuest, whenText, discDeclined, discApproval, holdAsk,
                )(this)
            }
        }
    }
    if (holdAsk.value == true) ShopHoldDialog(onOk = { days ->
        holdAsk.value = null
        submit(engine, scope, canDebt, ctx, bid, false, createKey, busy, table, phone, type, bqOn, address, bqForm, guests, zone, employeeId,
            whenOn, discValue, discReason, pendingCard, bqTick, scanFocus, debtOn, debtGuest, whenText, discKind, shop, discDeclined, discApproval, holdDays = days)
    }, onDismiss = { holdAsk.value = null })
    // A clothing model's size × colour cell goes to the cart as its own menu item; only what the engine sells is offered.
    if (clothPick.value) ClothingPickerDialog(bid, { it in engine.byId }, { c -> engine.addVariant(c.menuId); clothPick.value = false }, { clothPick.value = false })
    when (val d = engine.dialog) {
        is EngineDialog.Mods -> ModsSheet(engine, d.item)
        is EngineDialog.ComboD -> ComboSheet(engine, d.combo)
        is EngineDialog.LunchD -> LunchSheet(engine, d.lunch)
        is EngineDialog.BanquetD -> engine.lunchCart.getOrNull(d.edit ?: -1).let { prev ->
            BanquetComboDialog(d.combo.title(engine.lang), engine.banquetDishes(d.combo), engine.banquetCats(), d.combo.price, prev?.bqItems, prev?.price,
                onCancel = { engine.dialog = null }, onOk = { items, price -> engine.addBanquet(d.combo, items, price, d.edit) })
        }
        is EngineDialog.Serial -> ShopSerialDialog(d.item.title(engine.lang), { engine.addSerial(d.item, it) }, { engine.dialog = null })
        is EngineDialog.Weight -> ShopAmountDialog(d.item.title(engine.lang), d.item.measureUnit, engine.weighUnitPrice(d.item), { engine.addWeighed(d.item, it) }, { engine.dialog = null })
        else -> {}
    }
    // A discount above the cashier's right waits for a manager's PIN; declining drops the discount.
    discApproval.value?.let { a -> ApprovalPinDialog(a, { discApproval.value = null; discDeclined.value?.invoke(); discDeclined.value = null }) }
}

/** Asks a manager's PIN for [a] and resends with it. */
@Composable
internal fun ApprovalPinDialog(a: Approval, onDismiss: () -> Unit) {
    val pin = remember(a) { mutableStateOf("") }
    DSheet(a.title, onClose = onDismiss, onSave = { a.resend(pin.value) }, saveLabel = tr("ok"), canSave = pin.value.isNotBlank()) {
        DField(tr("approve_pin"), pin.value, { pin.value = it.filter(Char::isDigit) }, numeric = true)
    }
}

/** The cart's new lines with their +/- buttons; on a dine-in cart each line's course and the next lines' course. */
@Composable
private fun CartLines(engine: PosEngine) {
    val coursePick = remember { mutableStateOf<NewLineCourse?>(null) }
    @Composable
    fun line(title: String, qty: Int, price: Double, minus: () -> Unit, plus: () -> Unit, set: ((Int) -> Unit)? = null,
             menuId: String? = null, own: Int? = null, course: (Int?) -> Unit = {}) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = inter(13.sp, color = NQ.black))
        // The line's own course, else the one it would be sent at; a tap picks another.
        if (engine.dineIn) NewLineCourseChip(own, engine.lineCourse(menuId, own)) { coursePick.value = NewLineCourse(title, own, course) }
        DIconButton(Icons.Outlined.Remove, wt("minus"), onClick = minus)
        // A shop types the quantity on the line.
        if (engine.shop && set != null) ShopQtyField(qty, engine.qtyMax, set)
        else Text("$qty", style = inter(13.sp, FontWeight.Bold, NQ.black))
        DIconButton(Icons.Outlined.Add, wt("plus"), onClick = plus)
        Text(moneyAzn(price * qty), Modifier.width(72.dp), style = inter(13.sp, color = NQ.text2))
    }
    // The next lines' course leaves the lines already in the cart at the course they show; a second tap clears it.
    fun nextCourse(n: Int) {
        engine.cart.forEach { c -> if (engine.cartCourse[c.id] == null) engine.setItemCourse(c.id, engine.lineCourse(c.id, null)) }
        engine.modCart.forEachIndexed { i, p -> if (p.course == null) engine.setModCourse(i, engine.lineCourse(p.menuId, null)) }
        engine.lunchCart.forEachIndexed { i, l -> if (l.course == null) engine.setLunchCourse(i, engine.lineCourse(null, null)) }
        engine.newCourse = if (engine.newCourse == n) null else n
    }
    if (engine.dineIn) {
        PosCaption(wt("new_order_next_course"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { (1..4).forEach { n -> PosChoice("${tr("course")} $n", engine.newCourse == n) { nextCourse(n) } } }
    }
    if (!engine.hasNew) PosHint(wt("new_order_empty"))
    engine.cart.forEach { c -> line(engine.byId[c.id]?.title(engine.lang) ?: c.id, c.qty, engine.linePrice(c.id), { engine.minus(c.id) }, { engine.plus(c.id) }, { engine.setQty(c.id, it) },
        c.id, engine.cartCourse[c.id]) { engine.setItemCourse(c.id, it) } }
    engine.modCart.forEachIndexed { i, p ->
        val t = (engine.byId[p.menuId]?.title(engine.lang) ?: p.menuId) + if (p.suffix.isNotBlank()) " (${p.suffix})" else ""
        line(t, p.qty, p.price, { engine.modQty(i, -1) }, { engine.modQty(i, 1) }, { engine.setModQty(i, it) }, p.menuId, p.course) { engine.setModCourse(i, it) }
    }
    engine.lunchCart.forEachIndexed { i, l -> line(l.title, l.qty, l.price, { engine.lunchQty(i, -1) }, { engine.lunchQty(i, 1) }, own = l.course) { engine.setLunchCourse(i, it) } }
    coursePick.value?.let { nl -> CoursePickDialog(nl.title, nl.own, onPick = { c -> nl.set(c); coursePick.value = null }, onDismiss = { coursePick.value = null }) }
}

/** The totals under the cart: goods, discount, delivery zone, service, total; and the submit buttons. */
@Composable
internal fun ColumnScope.NewOrderTotals(
    engine: PosEngine, zone: Zone?, busy: Boolean, bqOn: Boolean,
    discValue: String, onDiscValue: (String) -> Unit, discKind: String, onDiscKind: (String) -> Unit,
    discReason: String, onDiscReason: (String) -> Unit,
    onSubmit: () -> Unit, shop: Boolean, onHoldAsk: (() -> Unit)?, onSubmitSilent: () -> Unit,
) {
    val goods = engine.cartTotal
    val disc = newOrderDiscount(goods, discKind, discValue.toDoubleOrNull() ?: 0.0)
    val fee = zone?.takeIf { engine.orderType == "delivery" && (it.freeFrom <= 0.0 || goods < it.freeFrom) }?.price ?: 0.0
    val service = Math.round((goods - disc) * (engine.typeCfg?.servicePct ?: 0.0)) / 100.0
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DField(wt("new_order_discount"), discValue, { onDiscValue(decimalFilter(it)) }, Modifier.width(120.dp), numeric = true)
        PosChoice("%", discKind == "pct") { onDiscKind("pct") }
        PosChoice("₼", discKind == "sum") { onDiscKind("sum") }
    }
    if (disc > 0) DField(wt("new_order_disc_reason"), discReason, onDiscReason)
    listOf(wt("new_order_goods") to goods, wt("new_order_discount") to -disc, wt("dlv_fee") to fee, wt("service_fee_label") to service)
        .filter { it.second != 0.0 }.forEach { (l, v) -> Row { Text(l, Modifier.weight(1f), style = inter(13.sp, color = NQ.gray)); Text(moneyAzn(v), style = inter(13.sp, color = NQ.text2)) } }
    Row {
        Text(wt("order_total_label"), Modifier.weight(1f), style = inter(15.sp, FontWeight.Bold, NQ.black))
        Text(moneyAzn(goods - disc + fee + service), style = inter(18.sp, FontWeight.Bold, NQ.black))
    }
    DButton(if (bqOn) wt("bq_save") else tr("waiter_send"), Icons.Outlined.Send, BtnKind.Primary, enabled = engine.hasNew && !busy,
        loading = busy, modifier = Modifier.fillMaxWidth(), onClick = onSubmitSilent)
    if (!bqOn && !shop) DButton(wt("new_order_send_precheck"), enabled = engine.hasNew && !busy, modifier = Modifier.fillMaxWidth(), onClick = onSubmit)
    if (onHoldAsk != null) DButton(wt("shop_hold"), modifier = Modifier.fillMaxWidth(), onClick = onHoldAsk)
}

/** The branch's tables as (id, name). */
internal suspend fun loadTables(bid: Int, tables: MutableState<List<Pair<String, String>>>) {
    (Api.get("panel/table-list", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { r -> tables.value = objs(r.result).map { s(it, "id") to s(it, "name") } }
}

/**
 * Sends the cart as a new order (or, with the banquet switch on, as a banquet booking), then
 * sends the kitchen tickets and, when [precheck], prints the pre-check; the cart and its fields
 * are cleared for the next order.
 */
internal fun submit(
    engine: PosEngine, scope: CoroutineScope, canDebt: Boolean, ctx: Ctx?, bid: Int, restricted: Boolean, createKey: ClientKey,
    busy: MutableState<Boolean>, table: MutableState<String>, phone: MutableState<String>, type: MutableState<String>,
    bqOn: MutableState<Boolean>, address: MutableState<String>, bqForm: MutableState<BanquetForm?>, guests: MutableState<String>,
    zone: MutableState<String?>, employeeId: MutableState<String?>, whenOn: MutableState<Boolean>, discValue: MutableState<String>,
    discReason: MutableState<String>, pendingCard: MutableState<Pair<String, String>?>, bqTick: MutableState<Int>, scanFocus: FocusRequester,
    debtOn: MutableState<Boolean>, debtGuest: MutableState<DebtGuest?>, whenText: MutableState<String?>, discKind: MutableState<String>,
    shop: Boolean, discDeclined: MutableState<(() -> Unit)?>, discApproval: MutableState<Approval?>, precheck: Boolean = false,
    holdDays: Int? = null, approvePin: String? = null,
) {
    if (!engine.hasNew || busy.value) return
    val t = type.value
    if (t == "dine_in" && table.value.isBlank() && !bqOn.value) { Toast.show(wt("new_order_need_table")); return }
    val items = engine.itemsJson()
    // A held sale is named "⏸ <until> <name>" and kept for its guest's phone and name.
    val holdPhone = phone.value
    val holdName = table.value
    val tableName = holdDays?.let { ShopHolds.tableName(holdName, it, DDate.today()) } ?: table.value
    busy.value = true
    scope.launch {
        if (bqOn.value) {
            val r = Banquets.save(bid, t, table.value, phone.value.ifBlank { null }, guests.value.ifBlank { null }, address.value.ifBlank { null },
                zone.value, items, bqForm.value ?: BanquetForm(null, "", false))
            busy.value = false
            when (r) {
                is ApiResult.Err -> Toast.show(r.message)
                is ApiResult.Ok -> {
                    // A banquet sent to the kitchen prints its ticket.
                    if (bqForm.value?.kitchen == true) PrintJobs.scope.launch(block = PosNewOrderNewOrderScreenSubmitClosure1x1(
                        Banquet.of(obj(r.result)), engine.rawMenu.associate { it.id to it.department }))
                    engine.clear(); bqOn.value = false; bqForm.value = null; bqTick.value++; Toast.show(wt("bq_saved"))
                }
            }
            return@launch
        }
        val disc = discValue.value.toDoubleOrNull()?.takeIf { it > 0 }
        val r = Api.post("panel/order-create-manual", mapOf(
            "branch_id" to bid, "order_type" to t, "table" to tableName.ifBlank { null }, "phone" to phone.value.ifBlank { null },
            "address" to address.value.ifBlank { null }, "guests" to guests.value.ifBlank { null }, "delivery_zone" to zone.value,
            "employee_id" to employeeId.value, "deliver_at" to whenText.value.takeIf { whenOn.value },
            "discount_kind" to discKind.value.takeIf { disc != null }, "discount_value" to disc?.let { fmt2(it) },
            "discount_reason" to discReason.value.takeIf { disc != null }, "card_serial" to pendingCard.value?.first,
            "debt_guest_id" to debtGuest.value?.id.takeIf { canDebt && debtOn.value }, "items" to items,
            "client_key" to createKey.forAttempt("$bid|$t|$tableName|$items"), "approve_pin" to approvePin,
        ))
        busy.value = false
        when (r) {
            is ApiResult.Err -> if (disc != null && (r.code == "need_approval" || r.code == "bad_pin")) {
                if (r.code == "bad_pin") Toast.show(r.message)
                // Declined, the discount is dropped and the order can go without it.
                discDeclined.value = { discValue.value = ""; discReason.value = "" }
                discApproval.value = Approval(r.message) { pin ->
                    discApproval.value = null
                    submit(engine, scope, canDebt, ctx, bid, restricted, createKey, busy, table, phone, type, bqOn, address, bqForm, guests, zone,
                        employeeId, whenOn, discValue, discReason, pendingCard, bqTick, scanFocus, debtOn, debtGuest, whenText, discKind, shop,
                        discDeclined, discApproval, precheck, holdDays, pin)
                }
            } else Toast.show(r.message)
            is ApiResult.Ok -> {
                createKey.done()
                val id = s(obj(r.result), "id")
                val depOf = engine.rawMenu.associate { it.id to it.department }
                if (holdDays != null) scope.launch(block = PosNewOrderNewOrderScreenSubmitClosure7x1(id, holdDays, holdPhone, holdName))
                PrintJobs.scope.launch(block = PosNewOrderNewOrderScreenSubmitClosure7x2(
                    false, id, t, table.value.ifBlank { PosLabels.type(t) }, ctx?.session?.name.orEmpty(), engine.typeCfg?.runner != 0, depOf))
                if (precheck) PosPrint.receipt(id, "precheck", t).message?.let { Toast.show(it) }
                engine.clear(); table.value = ""; phone.value = ""; address.value = ""; guests.value = ""; discValue.value = ""; discReason.value = ""
                zone.value = null; whenOn.value = false; whenText.value = null; debtOn.value = false; debtGuest.value = null
                pendingCard.value = null
                Toast.show(tr("desk_order_sent", id))
                runCatching { scanFocus.requestFocus() }
            }
        }
    }
}

/**
 * Adds lines to an open [order]: the catalog and the new lines, the fee and total of what is
 * added, send (kitchen tickets for the added lines) or save; a scanned guest card is bound to
 * the order.
 */
@Composable
internal fun OrderEditorDialog(order: Order, bid: Int, shop: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val engine = remember(order.id) { PosEngine(bid, order.type).also { it.shop = shop } }
    LaunchedEffect(engine) {
        EngineReload(engine).execute()
        engine.onCardCode = { code -> scope.launch(block = PosNewOrderOrderEditorDialogClosure2x1x1(bid, code, order)) }
    }
    val busy = remember { mutableStateOf(false) }
    val addKey = remember { ClientKey() }
    val addBefore = remember { mutableStateOf<Pair<String, List<OrderLine>>?>(null) }
    val scanFocus = remember { FocusRequester() }
    DSheet(title = "${wt("order_add_items")} · #${order.id}", onClose = onClose, width = 980.dp) {
        Row(Modifier.fillMaxWidth().height(560.dp).onPreviewKeyEvent(PosNewOrderOrderEditorDialogClosure3x2x1(engine, onClose, scanFocus, scope, busy, order, addKey, shop, addBefore)),
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PosCatalog(engine, Modifier.weight(1f).fillMaxHeight())
            Column(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CartLines(engine)
                OrderEditorContent(engine, order, shop, scope, addKey, addBefore, onClose, busy)
            }
        }
    }
    when (val d = engine.dialog) {
        is EngineDialog.Mods -> ModsSheet(engine, d.item)
        is EngineDialog.ComboD -> ComboSheet(engine, d.combo)
        is EngineDialog.LunchD -> LunchSheet(engine, d.lunch)
        is EngineDialog.Serial -> ShopSerialDialog(d.item.title(engine.lang), { engine.addSerial(d.item, it) }, { engine.dialog = null })
        is EngineDialog.Weight -> ShopAmountDialog(d.item.title(engine.lang), d.item.measureUnit, engine.weighUnitPrice(d.item), { engine.addWeighed(d.item, it) }, { engine.dialog = null })
        else -> {}
    }
}

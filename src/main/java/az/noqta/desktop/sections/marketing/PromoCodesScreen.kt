/*
 * Provides the marketing section's promo-code tools: a sheet that collects terms for one named
 * code or a generated batch, helpers that show a code's terms, link and coupon image, and the
 * calls that send codes to the panel. TermsSheet keeps every input as local Compose state and
 * parses it only on confirm. It then calls createMarketingPromo or generateMarketingPromos, and
 * both go through promoPost. A refused request throws there and ends up in the sheet's error line.
 * toggle resends an existing code with its active flag flipped and replaces the shared list with
 * the server's reply.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.launch
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import java.net.URLEncoder
import az.noqta.desktop.ui.kit.DDate
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState

/**
 * Shows one sheet in two modes: withCode asks for a single code and max uses, otherwise it asks
 * for a count and prefix. On success the reply goes to onDone, then the sheet closes.
 */
@Composable
internal fun TermsSheet(
    withCode: Boolean, cats: List<JsonObject>,
    onClose: () -> Unit, onDone: (JsonElement) -> Unit,
) {
    // Runs the network call off the click handler. It is tied to this sheet's composition, so
    // leaving the sheet cancels a pending save.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // The batch size starts at 20 and is parsed only on confirm.
    var count by remember { mutableStateOf("20") }
    var prefix by remember { mutableStateOf("") }
    var pct by remember { mutableStateOf("") }
    // Holds "pct" or "amount", the keys of the picker at 109. termsText and coupon treat any value
    // other than "pct" as a money amount.
    var kind by remember { mutableStateOf("pct") }
    var minSum by remember { mutableStateOf("") }
    var from by remember { mutableStateOf<LocalDate?>(null) }
    var to by remember { mutableStateOf<LocalDate?>(null) }
    var maxUses by remember { mutableStateOf("") }
    var perPhone by remember { mutableStateOf(false) }
    var firstOnly by remember { mutableStateOf(false) }
    // An empty string here and in orderType means "any". It is sent as null after the conversion
    // at 75.
    var channel by remember { mutableStateOf("") }
    var orderType by remember { mutableStateOf("") }
    // Holds category ids as strings. They are sent joined with commas, so ids 3 and 7 become
    // "3,7".
    var catIds by remember { mutableStateOf(emptySet<String>()) }
    var busy by remember { mutableStateOf(false) }
    // The sheet shows this message. It is cleared at the start of each confirm.
    var err by remember { mutableStateOf<String?>(null) }

    DSheet(
        title = if (withCode) wt("pc_new_code") else wt("pc_new_batch"),
        onClose = onClose,
        confirmLabel = if (withCode) wt("pc_create") else wt("pc_generate"),
        onConfirm = {
            busy = true; err = null
            scope.launch {
                try {
                    // Pairs the kind with the parsed discount, and a comma is accepted as the
                    // decimal mark ("12,5" becomes 12.5). If the text is not a number,
                    // return@launch leaves the coroutine before any request, clears busy and sets
                    // the value error.
                    val v = kind to
                        (pct.replace(",", ".").toDoubleOrNull()
                            ?: return@launch Unit.also { busy = false; err = wt("pc_err_value") })
                    // A blank or unparsable minimum sum becomes null rather than zero.
                    val ms = minSum.replace(",", ".").toDoubleOrNull()
                    val fd = from; val td = to
                    val mu = Mkt.parseMaxUses(maxUses)
                    val cl = channel.ifEmpty { null }; val ot = orderType.ifEmpty { null }
                    val res = if (withCode)
                        Api.createMarketingPromo(code, v.first, v.second, ms, fd, td,
                            mu, perPhone, firstOnly, cl, ot, catIds)
                    else {
                        // The count is checked only in batch mode, so an invalid count never
                        // blocks a single code.
                        val n = count.toIntOrNull()
                            ?: return@launch Unit.also { busy = false; err = wt("pc_err_count") }
                        Api.generateMarketingPromos(n, prefix, v.first, v.second, ms, fd, td,
                            mu, perPhone, firstOnly, cl, ot, catIds)
                    }
                    // Clears busy first, then hands the reply to onDone, then closes, so the
                    // caller receives the result before the sheet goes away.
                    busy = false; onDone(res); onClose()
                } catch (e: Exception) {
                    // Catches the IllegalStateException thrown by promoPost on a refusal. An empty
                    // message is turned into null.
                    busy = false; err = e.message?.ifEmpty { null }
                }
            }
        },
        width = 680.dp,
        busy = busy,
        error = err,
    ) {
        if (!withCode)
            MktHint(wt("pc_batch_hint"))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (withCode)
                DField(wt("pc_code"), code,
                    { code = it.uppercase().take(32) }, Modifier.weight(1f), placeholder = "SUMMER10")
            else {
                DField(wt("pc_count"), count, { count = it }, Modifier.weight(1f), digitsOnly = true)
                // The batch prefix follows the same rule with a 10-character limit.
                DField(wt("pc_prefix"), prefix,
                    { prefix = it.uppercase().take(10) }, Modifier.weight(1f), placeholder = "NQ")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("pc_discount"), pct, { pct = it }, Modifier.weight(1f), digitsOnly = true)
            DPicker("", listOf("pct" to "%", "amount" to Mkt.symbol),
                kind, { kind = it }, width = 80.dp)
            DField(wt("pc_min_sum"), minSum, { minSum = it }, Modifier.weight(1f),
                placeholder = "0", digitsOnly = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            MktDateField(wt("pc_from"), from, Modifier.weight(1f), onChange = { from = it })
            MktDateField(wt("pc_to"), to, Modifier.weight(1f), onChange = { to = it })
            if (withCode)
                // Max uses is only offered for a single code. In batch mode the field stays empty
                // and is still passed to generateMarketingPromos.
                DField(wt("pc_max_uses"), maxUses, { maxUses = it }, Modifier.weight(1f),
                    placeholder = wt("pc_unlimited"), digitsOnly = true)
        }
        MktCheck(wt("pc_per_phone"), perPhone, onChange = { perPhone = it })
        MktCheck(wt("pc_first_order"), firstOnly, onChange = { firstOnly = it })
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            DPicker(wt("pc_channel"), listOf(
                "" to wt("pc_ch_any"), "site" to wt("pc_ch_site"), "till" to wt("pc_ch_till")),
                channel, { channel = it }, modifier = Modifier.weight(1f))
            DPicker(wt("pc_order_type"), listOf(
                "" to wt("pc_type_any"), "dine_in" to wt("order_type_dine_in"),
                "pickup" to wt("order_type_pickup"), "delivery" to wt("order_type_delivery"),
                "play" to wt("order_type_play")),
                orderType, { orderType = it }, modifier = Modifier.weight(1f))
        }
        // Without categories the picker is hidden, so catIds stays empty and "cat_ids" is sent as
        // an empty string.
        if (cats.isNotEmpty()) {
            MktLabel(wt("pc_cats"))
            MktCheckGrid(Mkt.orderedCats(cats), catIds, onChange = { catIds = it })
            MktHint(wt("pc_cats_hint"))
        }
    }
}

// Kateqoriya id-lərini adlara çevirir; tapılmayan id "#id" kimi göstərilir.
internal fun catNames(cats: List<JsonObject>, ids: List<Int>) = ids.joinToString(", ") { id ->
    cats.firstOrNull { i(it, "id") == id }?.let { Mkt.pickName(it) } ?: "#$id"
}

/** Kodun şərtləri bir sətirdə: dəyər · min. məbləğ · tarixlər · məhdudiyyətlər · kateqoriyalar. */
internal fun PCode.termsText(cats: List<JsonObject>): String {
    val c = this
    // Percent codes show the bare number with "%". Amount codes go through Mkt.money.
    var s = if (c.kind == "pct") Mkt.num(c.value) + "%" else Mkt.money(c.value)
    if (c.minSum > 0.0) s += " · " + wt("pc_from_sum") + " " + Mkt.money(c.minSum)
    if (c.dateFrom.isNotEmpty() || c.dateTo.isNotEmpty()) {
        // An open end of the date range is shown as "…". A code with only an end date reads "… — "
        // followed by that end date.
        s += " · " + (if (c.dateFrom.isEmpty()) "…" else Mkt.dmy(c.dateFrom)) +
            " — " + (if (c.dateTo.isEmpty()) "…" else Mkt.dmy(c.dateTo))
    }
    if (c.perPhone) s += " · " + wt("pc_per_phone_short")
    if (c.firstOrder) s += " · " + wt("pc_first_short")
    // Builds the label key from the stored value: "site" becomes "pc_ch_site", matching the picker
    // keys at 124.
    if (c.channel.isNotEmpty()) s += " · " + wt("pc_ch_" + c.channel)
    if (c.orderType.isNotEmpty()) s += " · " + wt("order_type_" + c.orderType)
    if (c.catIds.isNotEmpty()) s += " · " + catNames(cats, c.catIds)
    return s
}

/** Müştəri saytında kodu tətbiq edən link. */
internal fun link(info: MutableState<MktPanelInfo?>, c: PCode): String {
    val sub = info.value?.subdomain.orEmpty()
    // URL-encodes the code so that any character in it survives inside the query string.
    return "https://$sub.venue-site.example/?promo=" + URLEncoder.encode(c.code, "UTF-8")
}

// Aktivliyi tərsinə çevirib kodu bütün sahələri ilə yenidən saxlayır.
internal fun toggle(scope: CoroutineScope, promoCodes: MutableState<Loadable<List<PCode>>>, c: PCode) = scope.launch {
    // Sends every stored field back unchanged except "active", which becomes "0" for an active
    // code and "1" otherwise. The reply replaces the whole shared list, and a refusal only shows a
    // toast.
    when (val r = Api.post("panel/promo-save", mapOf(
        "id" to c.id, "code" to c.code, "kind" to c.kind,
        "value" to Mkt.num(c.value), "min_sum" to Mkt.num(c.minSum),
        "date_from" to c.dateFrom, "date_to" to c.dateTo,
        "max_uses" to c.maxUses.toString(), "per_phone" to if (c.perPhone) "1" else "",
        "active" to if (c.active) "0" else "1",
        "first_order" to if (c.firstOrder) "1" else "", "channel" to c.channel,
        "order_type" to c.orderType, "cat_ids" to c.catIds.joinToString(","),
    ))) {
        is ApiResult.Ok -> promoCodes.value = Loadable.Loaded(PCode.list(r.result))
        is ApiResult.Err -> Toast.show(r.message)
    }
}

/** Kodun kupon şəklini PNG kimi saxlayır. */
internal fun coupon(info: MutableState<MktPanelInfo?>, cats: MutableState<List<JsonObject>>, c: PCode) {
    // Without panel info there is no subdomain, so nothing is rendered or saved.
    val sub = info.value?.subdomain ?: return
    val png = MktCoupon.render(
        venue = info.value?.venue?.takeIf { it.isNotBlank() } ?: "$sub.venue-site.example",
        big = "−" + Mkt.num(c.value) + if (c.kind == "pct") "%" else " " + Mkt.symbol,
        code = c.code,
        terms = c.termsText(cats.value).substringAfter(" · ", "").take(70),
        link = link(info, c),
        site = "$sub.venue-site.example",
    )
    // Names the file after the code, for example "promo-SUMMER10.png". A null render shows the
    // generic error instead.
    if (png != null) Mkt.saveBytes("promo-${c.code}.png", png) else Toast.show(tr("error_generic"))
}

/** A generated batch: its name and codes; null when none came back. */
internal fun promoBatch(r: JsonElement): Pair<String, List<String>>? {
    // Shows the count toast even when zero codes come back, and then returns null.
    val o = obj(r); val codes = a(o, "codes").map { str(it) }
    Toast.show(wt("pc_generated", codes.size))
    return if (codes.isEmpty()) null else s(o, "batch") to codes
}

/**
 * These one-line functions forward to terms, link, coupon and toggle with the same arguments.
 */
internal fun terms(cats: MutableState<List<JsonObject>>, c: PCode) = c.termsText(cats.value)
internal fun promoCodesTerms(cats: MutableState<List<JsonObject>>, c: PCode) = terms(cats, c)
internal fun promoCodesLink(info: MutableState<MktPanelInfo?>, c: PCode) = link(info, c)
internal fun promoCodesCoupon(info: MutableState<MktPanelInfo?>, cats: MutableState<List<JsonObject>>, c: PCode) = coupon(info, cats, c)
internal fun promoCodesToggle(scope: CoroutineScope, state: MutableState<Loadable<List<PCode>>>, c: PCode) = toggle(scope, state, c)

/** Saves one promo code (panel/promo-save); the reply is the whole list. A refusal throws its message. */
internal suspend fun Api.createMarketingPromo(
    code: String, kind: String, value: Double, minSum: Double?, from: LocalDate?, to: LocalDate?, maxUses: Int,
    perPhone: Boolean, firstOrder: Boolean, channel: String?, orderType: String?, catIds: Set<String>,
): JsonElement = promoPost("panel/promo-save", mapOf("code" to code, "first_order" to if (firstOrder) "1" else ""),
    kind, value, minSum, from, to, maxUses, perPhone, channel, orderType, catIds)

/** Generates [count] one-time codes with [prefix] (panel/promo-generate); the reply holds the batch and its codes. */
internal suspend fun Api.generateMarketingPromos(
    count: Int, prefix: String, kind: String, value: Double, minSum: Double?, from: LocalDate?, to: LocalDate?,
    maxUses: Int, perPhone: Boolean, firstOrder: Boolean, channel: String?, orderType: String?, catIds: Set<String>,
): JsonElement = promoPost("panel/promo-generate", mapOf("count" to count, "prefix" to prefix, "first_order" to if (firstOrder) "1" else ""),
    kind, value, minSum, from, to, maxUses, perPhone, channel, orderType, catIds)

/**
 * Merges the mode-specific head with the shared fields. The kind, discount value, dates, max uses
 * and categories are encoded the same way for both endpoints. On success it returns the raw reply,
 * and on a refusal it throws IllegalStateException carrying the server's message.
 */
private suspend fun promoPost(
    path: String, head: Map<String, Any?>, kind: String, value: Double, minSum: Double?, from: LocalDate?, to: LocalDate?,
    maxUses: Int, perPhone: Boolean, channel: String?, orderType: String?, catIds: Set<String>,
): JsonElement = when (val r = Api.post(path, head + mapOf(
    "kind" to kind, "value" to Mkt.num(value), "min_sum" to minSum?.let(Mkt::num), "date_from" to from?.let(DDate::ymd),
    "date_to" to to?.let(DDate::ymd), "max_uses" to maxUses.toString(), "per_phone" to if (perPhone) "1" else "",
    "channel" to channel, "order_type" to orderType, "cat_ids" to catIds.joinToString(","),
))) {
    is ApiResult.Ok -> r.result
    is ApiResult.Err -> throw IllegalStateException(r.message)
}

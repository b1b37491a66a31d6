package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.launch

@Composable
fun PromoCodesScreen(auth: AuthState) {
    val scope = rememberCoroutineScope()

    var promoCodes by remember { mutableStateOf<Loadable<List<PCode>>>(Loadable.Loading) }
    var cats by remember { mutableStateOf(listOf<JsonObject>()) }
    var info by remember { mutableStateOf<MktPanelInfo?>(null) }
    var tick by remember { mutableStateOf(0) }
    var newSingle by remember { mutableStateOf(false) }
    var newBatch by remember { mutableStateOf(false) }
    var shownBatch by remember { mutableStateOf("" to listOf<String>()) }

    /** Silinəcək kodun modal state'i (id, kod). */
    var deleting by remember { mutableStateOf<Pair<Int, String>?>(null) }

    // Kateqoriya id-lərini adlara çevirir; tapılmayan id "#id" kimi göstərilir.
    fun catNames(ids: List<Int>) = ids.joinToString(", ") { id ->
        cats.firstOrNull { i(it, "id") == id }?.let { Mkt.pickName(it) } ?: "#$id"
    }

    /** Kodun şərtləri bir sətirdə: dəyər · min. məbləğ · tarixlər · məhdudiyyətlər · kateqoriyalar. */
    fun terms(c: PCode): String {
        // Percent codes show a plain number with "%"; other kinds are formatted as money.
        var s = if (c.kind == "pct") Mkt.num(c.value) + "%" else Mkt.money(c.value)
        // A minimum sum of zero means no threshold, so it is omitted.
        if (c.minSum > 0.0) s += " · " + wt("pc_from_sum") + " " + Mkt.money(c.minSum)
        if (c.dateFrom.isNotEmpty() || c.dateTo.isNotEmpty()) {
            // An empty date on either side is shown as "…", meaning open-ended.
            s += " · " + (if (c.dateFrom.isEmpty()) "…" else Mkt.dmy(c.dateFrom)) +
                " — " + (if (c.dateTo.isEmpty()) "…" else Mkt.dmy(c.dateTo))
        }
        if (c.perPhone) s += " · " + wt("pc_per_phone_short")
        if (c.firstOrder) s += " · " + wt("pc_first_short")
        if (c.channel.isNotEmpty()) s += " · " + wt("pc_ch_" + c.channel)
        if (c.orderType.isNotEmpty()) s += " · " + wt("order_type_" + c.orderType)
        if (c.catIds.isNotEmpty()) s += " · " + catNames(c.catIds)
        return s
    }

    /** Müştəri saytında kodu tətbiq edən link. */
    fun link(c: PCode): String {
        val sub = info?.subdomain.orEmpty()
        // The code is URL-encoded because it goes into a query parameter; with no panel info the
        // subdomain part is empty.
        return "https://$sub.venue-site.example/?promo=" + URLEncoder.encode(c.code, "UTF-8")
    }

    // Aktivliyi tərsinə çevirib kodu bütün sahələri ilə yenidən saxlayır.
    fun toggle(c: PCode) = scope.launch {
        when (val r = Api.post("panel/promo-save", mapOf(
            "id" to c.id, "code" to c.code, "kind" to c.kind,
            "value" to Mkt.num(c.value), "min_sum" to Mkt.num(c.minSum),
            "date_from" to c.dateFrom, "date_to" to c.dateTo,
            "max_uses" to c.maxUses.toString(), "per_phone" to if (c.perPhone) "1" else "",
            "active" to if (c.active) "0" else "1",
            "first_order" to if (c.firstOrder) "1" else "", "channel" to c.channel,
            "order_type" to c.orderType, "cat_ids" to c.catIds.joinToString(","),
        ))) {
            is ApiResult.Ok -> promoCodes = Loadable.Loaded(PCode.list(r.result))
            is ApiResult.Err -> Toast.show(r.message)
        }
    }

    /** Kodun kupon şəklini PNG kimi saxlayır. */
    fun coupon(c: PCode) {
        // Without loaded panel info there is no subdomain to build links from, so no coupon is
        // made.
        val sub = info?.subdomain ?: return
        val png = MktCoupon.render(
            venue = info?.venue?.takeIf { it.isNotBlank() } ?: "$sub.venue-site.example",
            discount = "−" + Mkt.num(c.value) + if (c.kind == "pct") "%" else " " + Mkt.symbol,
            code = c.code,
            terms = terms(c).substringAfter(" · ", "").take(70),
            promoLink = link(c),
            publicLinkLabel = "$sub.venue-site.example",
        )
        if (png != null) Mkt.saveBytes("promo-${c.code}.png", png) else Toast.show(tr("error_generic"))
    }

    fun onSaved(r: JsonElement) {
        promoCodes = Loadable.Loaded(PCode.list(r)); Toast.show(wt("pc_saved"))
    }

    fun onBatchGenerated(r: JsonElement) {
        val o = obj(r); val codes = a(o, "codes").map { str(it) }
        // Bumping tick signals that the list should reload so the generated codes appear.
        Toast.show(wt("pc_generated", codes.size)); tick++
        shownBatch = s(o, "batch") to codes
    }

}

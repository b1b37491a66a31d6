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

@Composable
internal fun TermsSheet(
    withCode: Boolean, cats: List<JsonObject>,
    onClose: () -> Unit, onDone: (JsonElement) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // A batch defaults to 20 codes.
    var count by remember { mutableStateOf("20") }
    var prefix by remember { mutableStateOf("") }
    var pct by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("pct") }
    var minSum by remember { mutableStateOf("") }
    var from by remember { mutableStateOf<LocalDate?>(null) }
    var to by remember { mutableStateOf<LocalDate?>(null) }
    var maxUses by remember { mutableStateOf("") }
    var perPhone by remember { mutableStateOf(false) }
    var firstOnly by remember { mutableStateOf(false) }
    var channel by remember { mutableStateOf("") }
    var orderType by remember { mutableStateOf("") }
    var catIds by remember { mutableStateOf(emptySet<String>()) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    DSheet(
        title = if (withCode) wt("pc_new_code") else wt("pc_new_batch"),
        onClose = onClose,
        confirmLabel = if (withCode) wt("pc_create") else wt("pc_generate"),
        onConfirm = {
            busy = true; err = null
            scope.launch {
                try {
                    // An empty or unparsable value aborts before any request, clearing busy and
                    // showing an error; a comma decimal is accepted by swapping it for a dot.
                    val v = kind to
                        (pct.replace(",", ".").toDoubleOrNull()
                            ?: return@launch Unit.also { busy = false; err = wt("pc_err_value") })
                    // An empty or unreadable minimum sum becomes null rather than zero, so it is
                    // sent as absent.
                    val ms = minSum.replace(",", ".").toDoubleOrNull()
                    val fd = from; val td = to
                    val mu = Mkt.parseMaxUses(maxUses)
                    // The empty picker value means any channel or order type and is sent as null,
                    // not as an empty string.
                    val cl = channel.ifEmpty { null }; val ot = orderType.ifEmpty { null }
                    val res = if (withCode)
                        Api.createMarketingPromo(code, v.first, v.second, ms, fd, td,
                            mu, perPhone, firstOnly, cl, ot, catIds)
                    else {
                        // Count is read only for a batch, so a bad count never blocks creating a
                        // single code.
                        val n = count.toIntOrNull()
                            ?: return@launch Unit.also { busy = false; err = wt("pc_err_count") }
                        Api.generateMarketingPromos(n, prefix, v.first, v.second, ms, fd, td,
                            mu, perPhone, cl, ot, catIds)
                    }
                    // busy is cleared before onDone and onClose so the sheet does not stay locked
                    // if the callbacks throw or close it.
                    busy = false; onDone(res); onClose()
                } catch (e: Exception) {
                    // A blank exception message becomes null, so no empty error text is shown; the
                    // sheet stays open for another try.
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
                // Codes are stored upper-case and cut to 32 characters while typing, so what is
                // shown is what is sent.
                DField(wt("pc_code"), code,
                    { code = it.uppercase().take(32) }, Modifier.weight(1f), placeholder = "SUMMER10")
            else {
                DField(wt("pc_count"), count, { count = it }, Modifier.weight(1f), digitsOnly = true)
                // The prefix is cut to 10 characters, leaving room in each generated code.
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
            // Max uses is offered only for a single code; a batch always passes the parsed value
            // of an empty field.
            if (withCode)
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
        // The category grid is hidden when there are no categories, so catIds stays empty.
        if (cats.isNotEmpty()) {
            MktLabel(wt("pc_cats"))
            MktCheckGrid(Mkt.orderedCats(cats), catIds, onChange = { catIds = it })
            MktHint(wt("pc_cats_hint"))
        }
    }
}

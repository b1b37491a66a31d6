/*
 * Renders the plan settings screen. It loads the plan through PlanOps.load() and then reads
 * PlanStore.info to choose between the plan body, a spinner and an error panel. The body stacks a
 * current-plan card, a devices card and a card of higher tiers, each shown only when the plan data
 * allows it. The retry button and every device release increment a tick counter, which reruns the
 * load effect and recomposes the screen. The devices card keeps two pieces of remembered state:
 * the device awaiting confirmation and the id of the device whose release is running.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanDevice
import az.noqta.desktop.core.PlanDevices
import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pantalla "Mi plan": carga el plan con ops.load() (PlanStore guarda el
 * resultado) y lo muestra. El botón de reintentar y cualquier cambio vuelven
 * a cargarlo. El error solo se muestra si no hay plan activo.
 */
@Composable
internal fun PlanScreen(ctx: Ctx, ops: PlanOps = PlanOps()) {
    // Starts true, so the first frame shows DLoading unless PlanStore already holds an active
    // plan, because the active branch below is checked first.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only as the LaunchedEffect key: each increment cancels any running load and starts a
    // new one.
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(tick) {
        loading = true
        // Keeps the message only from an ApiResult.Err, and only when the store still has no
        // active plan after the load; a successful load clears error to null. For example, if a
        // reload fails while an earlier active plan is cached, error stays null and the body
        // remains on screen.
        error = (ops.load() as? ApiResult.Err)?.message?.takeIf { !PlanStore.info.active }
        // Cleared after error is assigned, so the spinner never gives way to an error panel that
        // still holds the previous attempt's message.
        loading = false
    }
    // Read from PlanStore rather than from the load result, so the store's contents alone decide
    // which branch renders.
    val info = PlanStore.info

    DPage(
        title = ctx.title,
        subtitle = wt("plan_lead"),
        right = { DIconButton(Icons.Outlined.Refresh, tr("retry"), NQ.text2,
            onClick = { tick++ }) },
    ) {
        // An active plan beats the loading state, so a retry or a post-release reload keeps the
        // body visible instead of flashing the spinner. If the load succeeded but the plan is
        // inactive, error is null and the generic message is shown.
        when {
            // The callback handed down is the same tick bump, so a device release in the body
            // reloads the whole plan.
            info.active -> PlanBody(info, ops) { tick++ }
            loading     -> DLoading()
            else        -> DError(error ?: tr("error_generic")) { tick++ }
        }
    }
}

/**
 * Lays out the plan sections in one scroll: the current plan always, and the devices and upgrade
 * cards only when their data is present.
 */
@Composable
fun PlanBody(info: PlanInfo, ops: PlanOps, onChanged: () -> Unit) {
    DScroll {
        // 1. Hero del plan — siempre visible.
        CurrentPlanCard(info)
        // 2. Dispositivos — solo si tiene cupo en POS o KDS.
        val pos = info.devPos
        val kds = info.devKds
        // Both device groups must be non-null, and at least one must have a positive limit. For
        // example, pos.limit 0 and kds.limit 2 still shows the card, and the POS column then reads
        // "0 / 0".
        if (pos != null && kds != null && (pos.limit > 0 || kds.limit > 0))
            DevicesCard(pos, kds, ops, onChanged)
        // 3. Otros planes.
        if (info.higherTiers.isNotEmpty()) OtherPlansCard(info, ops)
    }
}


/**
 * Draws the current plan as a tinted header with name, tagline and price, then the included and
 * excluded features with usage meters.
 */
@Composable
private fun CurrentPlanCard(info: PlanInfo) {
    DCard(Modifier.fillMaxWidth(), radius = 22.dp) {
        // Badge + name + price row
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(NQ.teal50)
                .border(1.dp, NQ.teal100, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    wt("plan_current").uppercase(),
                    style = inter(11.5.sp, FontWeight.Bold, NQ.tealText).copy(letterSpacing = 0.8.sp),
                )
                Text(info.name, style = inter(30.sp, FontWeight.Bold, NQ.black))
                // level is treated as 1-based: level 2 reads tiers[1]. A level of 0 or past the
                // end yields null, so no tagline is drawn, and a blank tagline is also skipped.
                info.tiers.getOrNull(info.level - 1)?.tagline?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = inter(14.sp, color = NQ.gray))
                }
            }
            Spacer(Modifier.width(16.dp))
            // A free plan shows the regular monthly price struck through, then the free label and
            // savings text. Each falls back to a localized default when the PlanInfo string is
            // blank, and the savings default is given the price.
            if (info.free) {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "${info.price} ₼ ${wt("plan_per_month")}",
                        style = inter(14.sp, color = NQ.gray).copy(textDecoration = TextDecoration.LineThrough),
                    )
                    Text(
                        info.freeText.ifBlank { wt("plan_free") },
                        style = inter(26.sp, FontWeight.Bold, NQ.tealText),
                    )
                    Text(
                        info.freeSave.ifBlank { wt("plan_free_save", info.price) },
                        style = inter(12.5.sp, color = NQ.gray),
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("${info.price} ₼", style = inter(26.sp, FontWeight.Bold, NQ.black))
                    Spacer(Modifier.width(6.dp))
                    Text(wt("plan_per_month"), style = inter(14.sp, color = NQ.gray), modifier = Modifier.padding(bottom = 3.dp))
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // Features (left) + not included (right)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(wt("plan_included"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                info.included.forEach { PlanLine(it) }
                PlanLine(wt("plan_ai", planNum(info.aiChats)))
                Spacer(Modifier.height(6.dp))
                // The AI usage meter is drawn unconditionally; the assist meter only when
                // assistMax is positive, so a zero quota hides it.
                PlanMeter(wt("plan_ai_used", planNum(info.aiUsed), planNum(info.aiMax)), info.aiUsed, info.aiMax)
                if (info.assistMax > 0) {
                    PlanMeter(wt("plan_assist_used", planNum(info.assistUsed), planNum(info.assistMax)), info.assistUsed, info.assistMax)
                }
            }
            if (info.notIncluded.isNotEmpty()) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name is passed into the heading so it reads as what this particular plan
                    // lacks. The whole column is dropped when the list is empty, and the features
                    // column then keeps its share of the row.
                    Text(wt("plan_not_included", info.name), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                    info.notIncluded.forEach { PlanLine(it, off = true) }
                }
            }
        }
    }
}

/**
 * Groups digits in threes from the right, inserting a space before every third digit counted from
 * the end unless it is the first character. For example, 1234567 becomes "1 234 567" and 999 stays
 * "999".
 */
fun planNum(n: Int): String {
    val s = n.toString(); val sb = StringBuilder(); var c = 0
    for (i in s.indices.reversed()) { sb.insert(0, s[i]); c++; if (c % 3 == 0 && i > 0) sb.insert(0, ' ') }
    return sb.toString()
}

@Composable
private fun PlanLine(text: String, off: Boolean = false, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            if (off) Icons.Outlined.Lock else Icons.Outlined.Check,
            null,
            Modifier.padding(top = 1.dp).size(16.dp),
            tint = if (off) NQ.faint else NQ.tealText,
        )
        Spacer(Modifier.width(8.dp))
        Text(text, style = inter(14.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, if (off) NQ.gray else NQ.text2))
    }
}

@Composable
private fun PlanMeter(label: String, used: Int, max: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = inter(12.5.sp, color = NQ.gray))
        // The fraction is clamped to 0..1, and a zero max gives an empty bar instead of dividing
        // by zero. For example, used 150 of max 100 draws a full bar, and the color below turns
        // red because used >= max.
        LinearProgressIndicator(
            progress = {
                if (max > 0) (used.toFloat() / max).coerceIn(0f, 1f) else 0f
            },
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (max > 0 && used >= max) NQ.red else NQ.tealDark,
            trackColor = NQ.grayLight,
            gapSize = 0.dp,
            drawStopIndicator = {},    // no end-stop dot
        )
    }
}

@Composable
private fun DevicesCard(pos: PlanDevices, kds: PlanDevices, ops: PlanOps, onChanged: () -> Unit) {
    // Shows the POS and KDS devices side by side with their usage against the limit. Releasing a
    // device is a two-step flow: a click stores the device in ask, and confirming runs the
    // release.
    val scope = rememberCoroutineScope()
    // Device waiting for the release confirmation dialog
    val ask = remember { mutableStateOf<PlanDevice?>(null) }
    // Id of the device whose release is in progress
    val busy = remember { mutableStateOf<Int?>(null) }
    DCard(modifier = Modifier.fillMaxWidth(), pad = 22.dp, title = wt("plan_devices_h")) {
        Text(wt("plan_devices_lead"), style = inter(13.sp, color = NQ.gray))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The kind string forms the heading key suffix, giving "plan_dev_pos" or
            // "plan_dev_kds".
            listOf("pos" to pos, "kds" to kds).forEach { (kind, d) ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        Text(wt("plan_dev_$kind"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                        // Shown as count over limit, for example "3 / 3"; it turns orange once the
                        // count reaches a positive limit, while a zero limit stays gray even with
                        // devices listed.
                        Text(
                            "${d.list.size} / ${d.limit}",
                            style = inter(13.sp, FontWeight.Medium,
                                if (d.limit > 0 && d.list.size >= d.limit) NQ.orangeDark else NQ.gray),
                        )
                    }
                    if (d.list.isEmpty()) Text(wt("plan_dev_none"), style = inter(13.sp, color = NQ.faint))
                    d.list.forEach { dev ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(dev.label, style = inter(13.5.sp, FontWeight.SemiBold, NQ.black))
                                if (dev.lastSeen.isNotBlank()) {
                                    Text(wt("plan_dev_seen", dev.lastSeen),
                                        style = inter(12.sp, color = NQ.gray))
                                }
                            }
                            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                            // Only the row whose id equals busy shows the loading state. A click
                            // opens the confirmation without releasing anything yet.
                            DButton(wt("plan_dev_release"), loading = busy.value == dev.id,
                                onClick = { ask.value = dev })
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed whenever ask holds a device; dismissing it clears ask without
    // touching busy.
    ask.value?.let { dev ->
        DConfirm(
            title = wt("plan_dev_release"),
            text = wt("plan_dev_release_confirm") + "\n\n" + dev.label,
            confirmLabel = wt("plan_dev_release"),
            danger = true,
            onDismiss = { ask.value = null },
            onConfirm = {
                busy.value = dev.id
                scope.launch {
                    // The dialog stays open and the row keeps its loading state until
                    // the release returns; the closure reports it and runs onChanged.
                    PlanScreenDevicesCardClosure2x2x1x1(ops, dev, onChanged, busy)(this)
                    // Cleared only after the closure returns, so the dialog closes once the
                    // release and the reload trigger have run.
                    ask.value = null
                }
            },
        )
    }
}

// OtherPlansCard: the card listing the tiers the user can still
// upgrade to. The first (next) tier gets the thicker teal border;
// others a plain one.
@Composable
private fun OtherPlansCard(info: PlanInfo, ops: PlanOps) {
    DCard(Modifier.fillMaxWidth(), 22.dp, wt("plan_others")) {
        Text(wt("plan_upgrade_note"), style = inter(13.sp, color = NQ.gray))
        // Equal-height cards: IntrinsicSize.Max makes every tier column as
        // tall as the tallest one; a weighted spacer pins the upgrade
        // button to the column end.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            for ((i, t) in info.higherTiers.withIndex()) {
                val next = i == 0
                val border = if (next) NQ.tealDark else NQ.border
                val bw = if (next) 2.dp else 1.dp
                Column(Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .border(bw, border, RoundedCornerShape(12.dp))
                    .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.name, Modifier.weight(1f), style = inter(19.sp, FontWeight.Bold, NQ.black))
                        Text("${t.price} ₼", style = inter(17.sp, FontWeight.Bold, NQ.black))
                        Spacer(Modifier.width(4.dp))
                        Text(wt("plan_per_month"), style = inter(13.sp, color = NQ.gray))
                    }
                    if (t.tagline.isNotBlank()) Text(t.tagline, style = inter(14.sp, color = NQ.gray))
                    if (t.plus.isNotBlank()) PlanLine(t.plus, bold = true)
                    for (f in t.features) PlanLine(f)
                    PlanLine(wt("plan_ai", planNum(t.aiChats)))
                    Spacer(Modifier.weight(1f))  // button pinned to the equalized column end
                    // upgradeLink may return null for a tier, and that tier's column then has no
                    // upgrade button; the weighted spacer above still fills the column.
                    info.upgradeLink(t.name)?.let { link ->
                        DButton(
                            wt("plan_upgrade_btn", t.name),
                            kind = if (next) BtnKind.Primary else BtnKind.Secondary,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { ops.open(link) },
                        )
                    }
                }
            }
        }
        // The comparison link appears only when compareUrl is non-null and opens through the same
        // ops.open used by the upgrade buttons.
        info.compareUrl?.let { url ->
            Text(
                wt("plan_compare") + " ↗",
                Modifier.clickable { ops.open(url) }.pointerHoverIcon(PointerIcon.Hand).padding(vertical = 4.dp),
                style = inter(14.sp, FontWeight.Medium, NQ.tealText),
            )
        }
    }
}

// Accessors for the plan screen's remembered state.
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String?>.error: String?
    get() = value
    set(v) { value = v }

private var MutableState<Int>.tick: Int
    get() = value
    set(v) { value = v }

private fun DrawScope.linearProgressDrawScope() {
    // The usage meter's progress indicator draws nothing extra.
}

// Accessors for the devices card's remembered state.
private var MutableState<PlanDevice?>.ask: PlanDevice?
    get() = value
    set(v) { value = v }

private var MutableState<Int?>.busy: Int?
    get() = value
    set(v) { value = v }

/** Closes the confirmation, marks the device as busy and switches it in the background. */
private fun onDeviceChosen(
    dev: PlanDevice,
    scope: CoroutineScope,
    askState: MutableState<PlanDevice?>,
    busyState: MutableState<Int?>,
    ops: PlanOps,
    onChanged: () -> Unit,
) {
    // ask is cleared first, which closes the confirmation before the release starts.
    askState.ask = null
    // Set synchronously before launch, so the matching row shows its loading state immediately.
    busyState.busy = dev.id
    scope.launch {
        ops.release(dev.id)
        // Called after release returns, so the reload that onChanged triggers sees the updated
        // device list.
        onChanged()
        // Cleared last, so the row keeps its loading state until the reload has been requested.
        busyState.busy = null
    }
}

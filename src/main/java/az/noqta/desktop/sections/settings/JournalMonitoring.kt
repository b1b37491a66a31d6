/*
 * Two settings screens and their helpers. SyncJournalScreen loads sync conflicts, filters them by
 * a search term, and sorts them by a chosen column and direction. It then hands the rows to a
 * table closure through DLoad, and the sort state holders go along so the closure can change them.
 * MonitoringScreen is open only to one account. It loads errors keyed on a status picker and a
 * source picker. It keeps two id lists that its card closure shares: one of expanded cards and one
 * of errors ticked off since the last load. ErrorCard, SyncValue, TileGrid and ago render single
 * cards, cells, tiles and ages.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DEmpty
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import az.noqta.desktop.ui.kit.touchVScroll

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

/** Sync journal: the list of sync conflicts, searchable, sortable and exportable. */
@Composable
fun SyncJournalScreen(ctx: Ctx) {
    var search by remember { mutableStateOf("") }
    // The sort column is kept as a MutableState object, not only through a delegate, so it can be
    // passed to the table closure, which writes it. Values 1 and 2 sort by order or field; any
    // other value, including the default 0, sorts by time.
    val sortColState = remember { mutableStateOf(0) }
    val sortCol by sortColState
    // False by default, so the time-sorted list comes out newest first.
    val ascState = remember { mutableStateOf(false) }
    val asc by ascState

    // rememberLoad returns the load state and a function that refetches it.
    val (state, reload) = rememberLoad { Api.get("panel/sync-conflicts") }
    // Until data arrives, all is empty, so filtering, sorting and export still work and yield
    // nothing.
    val all = state.loaded?.objs()?.map { SyncRow(it) }.orEmpty()

    // Search matches the order, the field and both values.
    val q = search.trim().lowercase()
    // An empty query keeps every row. Otherwise a row stays if any of the four fields contains the
    // query, ignoring case.
    val filtered = all.filter {
        q.isEmpty() || listOf(it.orderLabel, it.fieldLabel, it.cloudValue, it.hubValue)
            .any { f -> f.lowercase().contains(q) }
    }
    // sortedBy is stable, so rows with equal keys keep the order the server sent them in.
    val sorted = when (sortCol) {
        1 -> filtered.sortedBy { it.orderLabel.lowercase() }
        2 -> filtered.sortedBy { it.fieldLabel.lowercase() }
        else -> filtered.sortedBy { it.created }
    }
    // Descending order is the ascending list reversed, so ties also come out in reverse server
    // order.
    val rows = if (asc) sorted else sorted.reversed()

    // The weights set relative column widths; the titles double as the export header row.
    val cols = listOf(
        Col(wt("sync_col_time"), 1.1f),
        Col(wt("sync_col_order"), 1.3f),
        Col(wt("sync_col_field"), 1f),
        Col(wt("sync_col_kept"), 2f),
        Col(wt("sync_col_lost"), 2f),
    )

    // The export covers the filtered and sorted view as of the latest composition, not every
    // loaded row. Each kept or lost triple becomes "first (second · third)", with the third part
    // written as it came, not passed through DDate as SyncValue does.
    fun exportRows() = rows.map {
        listOf(
            DDate.show(it.created, true),
            it.orderLabel,
            it.fieldLabel,
            "${it.kept.first} (${it.kept.second} · ${it.kept.third})",
            "${it.lost.first} (${it.lost.second} · ${it.lost.third})",
        )
    }

    DPage(
        title = wt("nav_sync_journal"),
        subtitle = wt("sync_lead"),
        actions = {
            DSearch(search, { search = it })
            DButton(wt("mon_refresh"), Icons.Outlined.Refresh) { reload() }
            DExportButton("noqta-hub-journal", cols.map { it.title }, ::exportRows)
        },
    ) {
        // The closure receives both the full list and the visible rows, along with the two sort
        // state holders.
        DLoad(state, reload, JournalMonitoringSyncJournalScreenClosure3x1(all, cols, rows, sortColState, ascState))
    }
}

/** One value of a journal row, struck through when it was lost. */
@Composable
internal fun SyncValue(
    v: Triple<String, String, String>,
    lost: Boolean,
    modifier: Modifier,
) {
    // End padding keeps neighbouring value columns apart.
    Column(modifier.padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The value is cut to 80 characters and then still capped at two lines with an ellipsis.
        Text(
            text = v.first.take(80),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = inter(13.sp, FontWeight.SemiBold,
                if (lost) NQ.gray else NQ.black)
                .copy(textDecoration = if (lost) TextDecoration.LineThrough else null),
        )
        // A secondary line with the second part and the third part shown as a date with time.
        Text(
            text = "${v.second} · ${DDate.show(v.third, time = true)}",
            maxLines = 1,
            style = inter(11.5.sp, color = NQ.faint),
        )
    }
}

/** Error monitoring journal, shown only to the owner account with uid 1. */
@Composable
fun MonitoringScreen(ctx: Ctx) {
    // Both checks must pass: an owner session with any uid other than 1 still gets the forbidden
    // page.
    if (!ctx.session.isOwner || ctx.session.uid != 1) {
        DPage(wt("nav_monitoring")) { DEmpty(wt("mon_forbidden")) }
        return
    }
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf("open") }
    var source by remember { mutableStateOf("") }
    // Ids of cards whose details are expanded. Unlike done, this list is never cleared on reload,
    // so cards stay open across refreshes.
    val open = remember { mutableStateListOf<Int>() }
    // Ticked-off errors fade out immediately; the next load clears the list.
    val done = remember { mutableStateListOf<Int>() }
    var confirmAll by remember { mutableStateOf(false) }

    // Keyed on status and source, so changing either picker refetches. done is cleared only after
    // the request returns, so ticked-off cards stay faded until the fresh list replaces them.
    val (state, reload) = rememberLoad(status, source) {
        val r = Api.get("panel/monitor-list", mapOf("status" to status, "source" to source))
        done.clear()
        r
    }
    val data = state.loaded?.obj()
    // With no data or no errors array, this is an empty list.
    val errors = data?.os("errors").orEmpty()

    // Resolves every error in one post. A failure shows the message as a toast. Success reloads,
    // which also empties done.
    fun resolveAll() = scope.launch {
        when (val r = Api.post("panel/monitor-resolve", mapOf("all" to "1"))) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> reload()
        }
    }

    DPage(
        title = wt("nav_monitoring"),
        subtitle = wt("mon_lead"),
        actions = {
            DPicker(
                "", listOf("open" to wt("mon_f_open"), "resolved" to wt("mon_f_resolved"),
                    "all" to wt("mon_f_all")),
                status, { status = it }, width = 150.dp,
            )
            DPicker(
                "", listOf("" to wt("mon_src_all"), "php" to "PHP", "js" to "JS",
                    "app" to wt("mon_src_app")),
                source, { source = it }, width = 150.dp,
            )
            DButton(wt("mon_refresh"), Icons.Outlined.Refresh) { reload() }
            if (errors.any { it.i("resolved") == 0 && it.i("id") !in done }) {
                // Shown only while at least one error is unresolved on the server and not already
                // ticked off locally.
                DButton(wt("mon_resolve_all"), Icons.Outlined.CheckCircle) { confirmAll = true }
            }
            DExportButton("noqta-monitor", listOf("id", "source", "level", "message", "place",
                "url", "count", "first", "last", "resolved")) {
                // The export takes every loaded error, including locally ticked ones. Both
                // timestamps pass through bakuFromUtc, and resolved becomes "1" only when the
                // integer is exactly 1.
                errors.map {
                    listOf(it.s("id"), it.s("source"), it.s("level"),
                        it.s("message"), it.s("place"), it.s("url"),
                        it.s("cnt"), bakuFromUtc(it.s("first_at")),
                        bakuFromUtc(it.s("last_at")),
                        if (it.i("resolved") == 1) "1" else "0")
                }
            }
        },
    ) {
        // The coroutine scope goes to the closure so resolves from single cards can be launched
        // from it.
        DLoad(state, reload, JournalMonitoringMonitoringScreenClosure4x1(data, errors, done, open, scope))
    }

    // The dialog sits after the page, outside it. Confirming closes the dialog before the resolve
    // is launched.
    if (confirmAll) DConfirm(
        title = wt("mon_resolve_all"), message = wt("mon_resolve_all_q"),
        confirmText = wt("mon_resolve"),
        onDismiss = { confirmAll = false },
        onConfirm = {
            confirmAll = false
            resolveAll()
        },
    )
}

/** Seconds as a short age in seconds, minutes or hours. */
internal fun ago(sec: Int?): String = when {
    // A null age means there was no occurrence at all.
    sec == null -> wt("mon_never")
    // Below 90 the raw seconds are shown, so 75 gives "75" plus the seconds unit.
    sec < 90 -> "$sec ${wt("mon_sec")}"
    // From 90 up to 5399 the value is rounded to minutes: 90 / 60 = 1.5 rounds to 2, and 5399
    // gives 90. From 5400 on it is hours, so 5400 / 3600 = 1.5 shows 2.
    sec < 5400 -> "${Math.round(sec / 60.0)} ${wt("mon_min")}"
    else -> "${Math.round(sec / 3600.0)} ${wt("mon_hour")}"
}

/** Status tiles in as many columns of at least 220 dp as fit. */
@Composable
internal fun TileGrid(tiles: List<Triple<Boolean?, String, String>>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Each tile claims 220 dp including one 10 dp gap, and the last tile has no gap, hence the
        // added 10 dp. For example, 690 dp gives 700 / 220 = 3.18, so 3 columns. Widths under 210
        // dp still get one column.
        val cols = maxOf(1, ((maxWidth + 10.dp) / 220.dp).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked leaves the last row shorter when the tile count is not a multiple of cols.
            tiles.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { (ok, title, sub) ->
                        Column(
                            Modifier.weight(1f).height(64.dp)
                                .clip(RoundedCornerShape(12.dp)).background(NQ.white)
                                .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The status dot is green for true, red for false and faint for
                                // null.
                                Box(
                                    Modifier.size(9.dp).clip(CircleShape).background(
                                        when (ok) { true -> NQ.green; false -> NQ.red; null -> NQ.faint }),
                                )
                                Spacer(Modifier.width(7.dp))
                                Text(title, style = inter(13.5.sp, FontWeight.SemiBold, NQ.black),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Text(sub, style = inter(12.5.sp, color = NQ.gray),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Weighted spacers pad a short last row so its tiles keep the width of full
                    // rows. With 5 tiles in 3 columns, the second row gets two tiles and one
                    // spacer.
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** One error card: source badge, message, count, occurrence meta, expandable details and resolve. */
@Composable
internal fun ErrorCard(
    e: JsonObject,
    isDone: Boolean,
    isOpen: Boolean,
    onToggle: () -> Unit,
    onResolve: () -> Unit,
) {
    val src = e.s("source")
    // php and js get their own colours; app and any other source fall back to blue.
    val fg = when (src) {
        "php" -> tilePurple; "js" -> NQ.amberText; else -> NQ.blue
    }
    val bg = when (src) {
        "php" -> tilePurple.copy(alpha = 0.12f); "js" -> NQ.softAmber; else -> NQ.softBlue
    }
    // Ticked-off cards stay in the list but fade to 55% opacity.
    Column(
        Modifier.fillMaxWidth().alpha(if (isDone) 0.55f else 1f)
            .clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the app source label is localized; any other source string is shown as it is,
            // in capitals.
            Text(
                text = (if (src == "app") wt("mon_src_app") else src).uppercase(),
                style = inter(10.5.sp, FontWeight.Bold, fg),
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
            // The whole head row toggles the details.
            Row(
                Modifier.weight(1f).clickable(onClick = onToggle).pointerHoverIcon(PointerIcon.Hand),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isOpen) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronRight,
                    null, modifier = Modifier.size(16.dp), tint = NQ.faint,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = e.s("message"),
                    style = inter(13.5.sp, FontWeight.SemiBold, NQ.black),
                )
            }
            // The number of occurrences, prefixed with a multiplication sign.
            Text(
                text = "×${e.i("cnt")}",
                style = inter(13.sp, FontWeight.Bold, NQ.red),
            )
            // The resolve button disappears once the card is ticked off, so the same error cannot
            // be resolved twice from this view.
            if (!isDone) DButton(wt("mon_resolve"), onClick = onResolve)
        }
        // Blank parts are dropped before joining, so missing fields leave no stray separators. The
        // text is selectable for copying.
        SelectionContainer {
            Text(
                text = listOf(
                    e.s("level"), e.s("place"), e.s("url"),
                    "${wt("mon_first")} ${bakuFromUtc(e.s("first_at"))}",
                    "${wt("mon_last")} ${bakuFromUtc(e.s("last_at"))}",
                ).filter { it.isNotBlank() }.joinToString(" · "),
                style = inter(12.sp, color = NQ.gray),
            )
        }
        if (isOpen) {
            // The scroll state is remembered only while the card is open, so reopening starts
            // again at the top.
            val sc = rememberScrollState()
            // Details grow up to 260 dp and scroll beyond that.
            Box(
                Modifier.fillMaxWidth().heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(8.dp)).background(NQ.grayLight)
                    .touchVScroll(sc).padding(8.dp),
            ) {
                SelectionContainer {
                    // The detail, user agent and uid are joined with blank lines. Empty parts and
                    // a null uid are left out, and if nothing remains a dash is shown.
                    Text(
                        text = listOf(e.s("detail"),
                            if (e.s("ua").isEmpty()) "" else "UA: ${e.s("ua")}",
                            e.sn("uid")?.let { "uid: $it" }.orEmpty())
                            .filter { it.isNotBlank() }.joinToString("\n\n")
                            .ifBlank { "—" },
                        style = inter(11.5.sp, color = NQ.text2)
                            .copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
        }
    }
}

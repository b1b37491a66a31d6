/*
 * Shows the branch's client reviews. ReviewsScreen loads the list through rememberLoad, drops ids
 * already in the removed set, sorts newest first and narrows the list with a case-insensitive
 * search. The filtered list feeds both the export rows and ReviewsScreenColumnContent, which also
 * receives the shared holders for the site host, reviews flag, toggling and pending confirmation.
 * Deletion goes through a DConfirm dialog driven by confirmState, and a confirmed delete runs
 * reviewsDeleteAction in the screen's coroutine scope. ReviewCard renders a single review, and
 * nameOf and whenTextOf expose the private name and date formatting.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/** Client reviews of the branch with search, export and deletion. */
@Composable
fun ReviewsScreen(ctx: Ctx) {
    // Keyed on ctx.branchId, so switching branch loads the list again; reload is shared by
    // SRefresh and the column content.
    val (state, reload) = rememberLoad(ctx.branchId) { Api.get("panel/review-list") }
    val removedState = remember { mutableStateOf(setOf<String>()) } // ids hidden after deletion
    val removed by removedState
    var search by remember { mutableStateOf("") }
    // These holders are kept as MutableState objects, not only as delegates, so they can be passed
    // to ReviewsScreenColumnContent and reviewsDeleteAction.
    val siteHostState = remember { mutableStateOf<String?>(null) }
    var siteHost by siteHostState
    val enabledState = remember { mutableStateOf(false) }
    var enabled by enabledState
    val togglingState = remember { mutableStateOf(false) }
    val confirmState = remember { mutableStateOf<JsonObject?>(null) }
    var confirm by confirmState
    val scope = rememberCoroutineScope()

    // Once per branch: the public site host and the reviews flag of the subdomain.
    LaunchedEffect(ctx.branchId) {
        // When the info is null, the effect exits and siteHost and enabled keep their current
        // values.
        val info = DesktopInfo.load(force = true) ?: return@LaunchedEffect
        val sub = o(info, "subdomain")
        // A host is built only for an active subdomain with a name; for example, the name "cafe"
        // with status "1" gives "cafe.sites.example", while any other status gives null.
        siteHost = if (s(sub, "status") == "1" && s(sub, "name").isNotEmpty()) "${s(sub, "name")}.sites.example" else null
        // The flag is on only when reviews_enabled is exactly 1.
        enabled = i(sub, "reviews_enabled") == 1
    }

    // While nothing is loaded, the list is empty. Sorting compares the raw created strings, so the
    // order is by their text.
    val all = state.loaded?.objs()
        ?.filter { s(it, "id") !in removed }
        ?.sortedByDescending { s(it, "created") }
        ?: emptyList()
    // A blank or whitespace-only query shows every review. Otherwise a review matches when the
    // query appears in its name and text joined by a space, so "ana" matches the name "Anar".
    val q = search.trim().lowercase()
    val filtered = if (q.isEmpty()) all else all.filter {
        "${s(it, "name")} ${s(it, "text")}".lowercase().contains(q)
    }

    DPage(
        title = wt("reviews_heading"),
        lead = wt("reviews_lead"),
        actions = {
            DSearch(search, { search = it })
            SRefresh(reload)
            DExportButton(
                name = "reviews",
                headers = listOf(wt("tp_col_name"), wt("orders_all_col_date"), wt("reviews_heading")),
                rows = remember(filtered) { { filtered.map { listOf(it.name(), it.whenText(), s(it, "text")) } } },
            )
        },
    ) {
        DScroll {
            // ReviewsScreenColumnContent returns a lambda, which is applied to DScroll's receiver.
            ReviewsScreenColumnContent(state, reload, siteHostState, scope, enabledState, togglingState, filtered, confirmState)
                .invoke(this)
        }
    }

    // The dialog shows only while confirm holds a review, and it previews at most 200 characters
    // of its text.
    confirm?.let { r ->
        DConfirm(
            title = wt("review_delete_confirm"),
            text = s(r, "text").take(200),
            confirmLabel = wt("review_delete_btn"),
            danger = true,
            onDismiss = { confirm = null },
            onConfirm = {
                confirm = null
                scope.launch {
                    reviewsDeleteAction(r, removedState)
                }
            },
        )
    }
}

/** One review as a card, selectable so the customer's text can be
 *  copied or quoted. */
@Composable
internal fun ReviewCard(
    name: String,
    date: String,
    text: String,
    onDelete: () -> Unit,
) {
    // The same shape is used for clip and border, so the background and outline corners match.
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(NQ.white)
            .border(1.dp, NQ.border, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.AccountCircle, null, Modifier.size(20.dp), tint = NQ.tealDark)
            // With weight(1f), the name takes the remaining width and is cut to one line with an
            // ellipsis, which keeps the date visible at the end of the row.
            Text(
                name, Modifier.weight(1f),
                style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(date, style = inter(12.sp, color = NQ.gray))
        }
        // Only the review text can be selected; the name and date cannot.
        SelectionContainer {
            Text(text, style = inter(13.sp, color = NQ.text2))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            DButton(wt("review_delete_btn"), Icons.Outlined.DeleteOutline, BtnKind.Danger, onClick = onDelete)
        }
    }
}

/**
 * An empty or missing name falls back to the localized anonymous label.
 */
private fun JsonObject.name(): String = s(this, "name").ifEmpty { wt("review_anonymous") }

private fun JsonObject.whenText(): String = DDate.show(s(this, "created"))

/**
 * These internal wrappers let other files in the module use the private extensions.
 */
internal fun nameOf(r: JsonObject): String = r.name()
internal fun whenTextOf(r: JsonObject): String = r.whenText()

/*
 * Holds stateless composable cell renderers for marketing account tables, each a lambda that takes
 * one row and draws that row's content for one column. AccGuest cells read typed fields, and
 * JsonObject cells pass a list of key names to row.s and treat a null result as absent. Blank or
 * missing values fall back to "—" or to a wt key, so no cell is left empty. Nothing is shared
 * between cells, so they can be called in any order.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

internal object AccountsScreenSingletons {
    /**
     * Status picks the pill tone: for example "lead" gives NQ.amber, and any status not listed,
     * blank included, gives NQ.gray. The label is always passed through wt, so a blank status
     * reaches wt as "—".
     */
    val statusCell: @Composable (AccGuest) -> Unit = { row ->
        val tone = when (row.status) {
            "pending" -> Primary
            "invited" -> NQ.green
            "suspended" -> NQ.red
            "lead" -> NQ.amber
            else -> NQ.gray
        }
        StatusPill(wt(row.status.ifBlank { "—" }), tone)
    }

    val guestCell: @Composable (AccGuest) -> Unit = { row ->
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(row.name.ifBlank { "—" }, style = inter(12.5f.sp, FontWeight.SemiBold, NQ.text1), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The group tag is drawn only for a non-blank group, so rows without one keep the
                // name alone on the line.
                if (row.group.isNotBlank()) Tag(row.group)
            }
            // The contact line is drawn only when a phone exists, so an email with no phone is
            // never shown. A blank email is dropped, so the line reads "phone · email" or just the
            // phone.
            if (row.phone.isNotBlank()) Text(
                listOfNotNull(row.phone, row.email.takeIf { it.isNotBlank() }).joinToString(" · "),
                style = inter(10.3f.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }

    val businessCell: @Composable (AccGuest) -> Unit = { row ->
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // The fallback label gets a smaller font, 11.6 instead of 12.3 sp.
            Text(if (row.businessName.isNotBlank()) row.businessName else wt("guest_no_business"), style = inter(if (row.businessName.isNotBlank()) 12.3f.sp else 11.6f.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(row.market.ifBlank { "—" }, style = inter(10.3f.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    val lastVisitCell: @Composable (AccGuest) -> Unit = { row ->
        MktText(if (row.lastVisit.isNotBlank()) Mkt.utc(row.lastVisit) else wt("guest_never"), color = NQ.text2)
    }

    /**
     * Only positive points are shown, so zero becomes "—". For example, 40 becomes "+" followed by
     * Mkt.num(40.0).
     */
    val pointsCell: @Composable (AccGuest) -> Unit = { row ->
        MktText(if (row.points > 0) "+" + Mkt.num(row.points.toDouble()) else "—", isBold = true)
    }

    val titleCell: @Composable (JsonObject) -> Unit = { row ->
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(row.s(listOf("starts_at", "title")).orEmpty().ifBlank { "—" }, style = inter(12.5f.sp, FontWeight.SemiBold, NQ.text1), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is left out entirely when row.s returns null.
            row.s(listOf("eyebrow", "resourceLabel"))?.let { Text(it, style = inter(10.3f.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }

    /**
     * "general" has its own wt key. A value containing "|" goes to s, any other value goes to wt,
     * and a missing value shows "—".
     */
    val sectionCell: @Composable (JsonObject) -> Unit = { row ->
        Text(row.s(listOf("section", "subtitle"))?.let { if (it == "general") wt("social_absence_section_general") else if (it.contains("|")) s(it) else wt(it) } ?: "—", style = inter(11.5f.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

    val surveyCell: @Composable (JsonObject) -> Unit = { row ->
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Kept in a local so the detail line below can compare against it.
            val s = row.s(listOf("post_survey_sent_at", "loopSubtitle", "sub"))
            // The text is green only when it equals wt("booking_ledger_post_survey_sent").
            s?.let { Text(it, style = inter(11.5f.sp, color = if (it == wt("booking_ledger_post_survey_sent")) NQ.green else NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            row.s(listOf("post_survey_delivery_status", "loopDetail", "channel"))?.let { d ->
                if (s != null && !s.contains(d)) Text(if (d == "delivered") wt("social_delivered") else if (d == "sent") wt("social_sent") else d, style = inter(10.3f.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }

    val resultCell: @Composable (JsonObject) -> Unit = { row ->
        Text(row.s(listOf("result", "detail", "loopDetail"))?.let { if (it.contains("|")) s(it) else it } ?: "—", style = inter(11.5f.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

    /**
     * A missing timestamp shows wt("campaign_never") instead of a date.
     */
    val lastTriggeredCell: @Composable (JsonObject) -> Unit = { row ->
        MktText(row.s(listOf("last_triggered_at", "lastPerformed", "sub"))?.let { Mkt.utc(it) } ?: wt("campaign_never"), color = NQ.text2)
    }

}

package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.loyalty.GuestStampBlock
import az.noqta.desktop.ui.loyalty.GuestStampCard
import com.google.gson.JsonObject
import java.time.LocalDate

@Composable
internal fun CardContent(
    c: JsonObject, canEdit: Boolean,
    fName: String, setName: (String) -> Unit,
    fEmail: String, setEmail: (String) -> Unit,
    fBirth: LocalDate?, setBirth: (LocalDate?) -> Unit,
    fTags: String, setTags: (String) -> Unit,
    fNote: String, setNote: (String) -> Unit,
    fConsent: Boolean, setConsent: (Boolean) -> Unit,
    onReload: () -> Unit,
) {
    Text(AzPhone.pretty(c.s("phone")) + (c.sn("email")?.let { " · $it" } ?: ""), style = inter(13.sp, color = NQ.gray))

    // Segment/tag/level badge row, shown only when there is at least one badge.
    val loyalty = c.o("loyalty")
    // Badges are collected as composable lambdas first so the FlowRow is emitted only when the
    // list is non-empty, avoiding an empty row with spacing.
    val badges = buildList<@Composable () -> Unit> {
        val lv = loyalty.o("level")
        // The level badge needs both the loyalty switch and a non-empty level object; an enabled
        // program with no level yet shows nothing.
        if (loyalty.b("enabled") && lv.size() > 0)
            add { MktBadge(lv.s("name") + " · " + Mkt.num(lv.d("pct")) + "%", NQ.tealDark) }
        if (c.b("birthday_soon")) add { MktBadge("🎂 " + wt("segment_birthday_soon"), NQ.orangeDark) }
        c.sn("group")?.let { gr -> add { MktBadge(gr, NQ.text2) } }
        c.a("tags").forEach { t -> add { MktBadge("#" + t.str(), NQ.text2) } }
        // birthday_soon is dropped here because the boolean flag above already shows its own
        // badge, so a guest never gets the birthday badge twice.
        c.a("segments").map { it.str() }.filter { it != "birthday_soon" }.forEach { seg ->
            add { MktBadge(wt("segment_$seg"), segmentColor(seg)) }
        }
    }
    if (badges.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            badges.forEach { it() }
        }
    }

    c.sn("note")?.let {
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NQ.softOrange).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.AutoMirrored.Outlined.StickyNote2, null, Modifier.size(16.dp), tint = NQ.orangeDark)
            Text(it, style = inter(13.sp, color = NQ.orangeDark))
        }
    }

    // Statistics tiles, three per row.
    val last = c.s("last_visit")
    // cashback decides both the formatting and the label of the points tile below.
    val cashback = c.b("cashback")
    val stats = listOf(
        c.i("visits").toString() to wt("gcard_visits"),
        Mkt.money(c.d("avg_check")) to wt("gcard_avg"),
        Mkt.money(c.d("total_spent")) to wt("gcard_spent"),
        (if (cashback) Mkt.money(c.d("points")) to wt("loyalty_type_cashback")
        else Mkt.num(c.d("points")) to wt("gp_points")),
        Mkt.money(c.d("acc_balance")) to wt("gp_balance"),
        (if (last.isEmpty()) "—" else Mkt.dmy(last.take(10))) to wt("gcard_last"),
    )
    // Six tiles give two full rows of three; each tile takes weight 1, so a short final row would
    // stretch its tiles wider.
    stats.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (v, l) ->
                Column(modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 8.dp)) {
                    // Tabular figures keep digits equal width so values line up across tiles; one
                    // line with ellipsis keeps tile heights even.
                    Text(v, style = inter(16.sp, FontWeight.Bold, NQ.black)
                        .copy(fontFeatureSettings = "tnum"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(l, style = inter(11.5.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    // Guest stamp card.
    GuestStampCard.of(c)?.let {
        GuestStampBlock(c.i("id"), it, onReload)
    }

    // What the next level needs.
    val next = loyalty.o("next")
    // The hint needs a non-empty next object, so a guest already at the top level gets no hint.
    if (loyalty.b("enabled") && next.size() > 0) {
        MktHint(wt("gcard_to_next", Mkt.money(loyalty.d("to_next")), next.s("name")))
    }
    // Soon-expiring entries.
    val exp = loyalty.os("expiring")
    if (exp.isNotEmpty()) {
        MktHint(wt("gcard_expiring") + ": " + exp.joinToString(", ") {
            "${Mkt.dmy(it.s("on"))} · ${Mkt.money(it.d("amount"))}"
        })
    }

    // Favorites.
    val fav = c.os("favorites")
    if (fav.isNotEmpty()) {
        SectionTitle(wt("gcard_favorites"))
        fav.forEach { LineRow(it.s("title"), "×" + it.i("qty")) }
    }
    // Recent visits.
    val recent = c.os("recent")
    if (recent.isNotEmpty()) {
        SectionTitle(wt("gcard_recent"))
        recent.forEach { LineRow(Mkt.dt(it.s("at")) + " · #" + it.i("id") + " · " + it.s("branch"), Mkt.money(it.d("total"))) }
    }

    // Editable card fields.
    SectionTitle(wt("gcard_profile"))
    DField(wt("guest_name_label"), fName, setName, Modifier.fillMaxWidth(), enabled = canEdit)
    // Bottom alignment keeps the e-mail and date inputs level even if their labels differ in
    // height.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        DField("E-mail", fEmail, setEmail, Modifier.weight(1f), enabled = canEdit)
        MktDateField(wt("guest_birthday_label"), fBirth, Modifier.weight(1f), canEdit, setBirth)
    }
    DField(wt("gcard_tags"), fTags, setTags, Modifier.fillMaxWidth(),
        placeholder = wt("gcard_tags_ph"), enabled = canEdit)
    DField(wt("gcard_note"), fNote, setNote, Modifier.fillMaxWidth(), multiline = true,
        placeholder = wt("gcard_note_ph"), enabled = canEdit)

    val consent = c.o("consent")
    // Without a consent timestamp no source suffix is shown; a blank source falls back to the
    // staff label key.
    val consentSrc = if (consent.s("at").isEmpty()) "" else
        " (${Mkt.dmy(consent.s("at").take(10))}, ${wt("gcard_src_" + consent.s("src").ifBlank { "staff" })})"
    // The checkbox reflects the edited fConsent state, not the loaded consent object, which only
    // supplies the date and source text.
    MktCheck(wt("gcard_consent") + consentSrc, fConsent, enabled = canEdit) { setConsent(it) }
}

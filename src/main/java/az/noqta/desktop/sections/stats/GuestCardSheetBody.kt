/*
 * Builds a guest's customer card from one JSON element as a vertical stack spaced 14dp. It shows
 * an identity header with loyalty level and progress toward the next level, a grid of six metric
 * cells, then optional blocks for stamps, a birthday notice, tags, a note and favourites. The
 * constructor's retry lambda is used only as an argument to GuestStampBlock.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.loyalty.GuestStampBlock
import az.noqta.desktop.ui.loyalty.GuestStampCard

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Qonaq müştəri kartı: identika, səviyyə + növbəti səviyyəyə qalan məbləğ, 3 sütunlu göstərici
 * şəbəkəsi, damğa kartı ([GuestStampBlock]), ad günü bildirişi, etiketlər, qeyd və sevimli məhsullar.
 */
class GuestCardSheetBody(private val retry: () -> Unit) {
    /**
     * Because invoke is an operator, a caller draws the card by calling the instance itself with
     * the JSON, such as body(json).
     */
    @Composable
    operator fun invoke(j: JsonElement) {
        val g = j.obj()
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // üst identika bloku
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                // A blank name falls back to an em dash, so the header line never renders empty.
                Text(g.s("name").ifBlank { "—" }, style = inter(18.sp, FontWeight.Bold, NQ.black))
                Text(sPhone(g.s("phone")), style = inter(13.sp, color = NQ.gray))
                val lo = g.o("loyalty")
                // Loyalty lines appear only when the enabled flag is true. Inside that, the level
                // line and the next-level line are checked separately, so a guest at the top level
                // can show a level with no line about the next one.
                if (lo.b("enabled")) {
                    val lv = lo.o("level")
                    if (lv.s("name").isNotEmpty()) {
                        Text(
                            "${lv.s("name")} · ${lv.d("pct").sNum()}%",
                            style = inter(12.5.sp, FontWeight.SemiBold, NQ.tealText),
                        )
                    }
                    val nx = lo.o("next")
                    // This if has no braces, so it covers only the Text that follows.
                    if (nx.s("name").isNotEmpty())
                        Text(
                            wt("gcard_to_next", lo.d("to_next").moneyAzn(), nx.s("name")),
                            style = inter(12.sp, color = NQ.gray),
                        )
                }
            }
            // 6 göstərici hüceyrəsi
            val cells = listOf<@Composable () -> Unit>(
                {
                    val sg = g.o("segment")
                    // When the segment has an empty label, its key is shown instead.
                    val lbl = sg.s("label").ifEmpty { sg.s("key") }
                    Text("${tr("gcard_segment")}: $lbl")
                },
                { Text("${tr("gcard_last_visit")}: ${sFmtD(g.s("last_visit_at").ifEmpty { null })}") },
                { Text("${tr("gcard_ltv")}: ${g.d("ltv_azn").moneyAzn()}") },
                { Text("${tr("gcard_orders")}: ${g.i("orders_count").sInt().ifEmpty { "0" }}") },
                { Text("${tr("gcard_avg_ticket")}: ${g.d("avg_ticket_azn").moneyAzn()}") },
                { Text("${tr("gcard_orders30")}: ${g.i("orders_30d").sInt().ifEmpty { "0" }}") },
            )
            // Cells draw in list order. The two count cells show "0" when sInt gives an empty
            // string, and an empty last-visit string reaches sFmtD as null.
            SGrid(3, cells, 10.dp)
            // damğa kartı
            GuestStampCard.of(g)?.let { GuestStampBlock(g.i("id"), it, retry) }
            // The birthday notice appears only when birthday_soon is true.
            if (g.b("birthday_soon"))
                DNotice(tr("gcard_birthday"), false)
            // Blank entries are dropped, so a tags array holding only blanks hides the tags line
            // entirely.
            val tags = g.a("tags").map { it.str() }.filter { it.isNotBlank() }
            if (tags.isNotEmpty())
                Text("${wt("gcard_tags")}: ${tags.joinToString(", ")}", style = inter(13.sp, color = NQ.text2))
            // The note line appears only when g.sn("note") yields a non-null value.
            g.sn("note")?.let { Text("${wt("gcard_note")}: $it", style = inter(13.sp, color = NQ.text2)) }
            // The favourites heading and its rows render only when the list is non-empty.
            g.os("favorites").takeIf { it.isNotEmpty() }?.let { fav ->
                SH(wt("gcard_favorites"))
                // In each row the title takes the free width through weight 1f, which pushes the
                // "× qty" text to the row's end.
                for (f in fav) Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    Text(f.s("title"), Modifier.weight(1f), style = inter(13.sp, color = NQ.black))
                    Text("× ${f.i("qty")}", style = inter(13.sp, color = NQ.gray))
                }
            }
        }
    }
}

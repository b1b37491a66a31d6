package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

@Composable
private fun TitleCell(m: MItem, groups: List<JsonObject>) {
    val tags = mutableListOf<String>()
    if (m.modgroupIds.isNotEmpty()) {
        // Ids with no matching group are dropped, and the tag is added only if at least one name
        // resolves.
        val names = m.modgroupIds.mapNotNull { id -> groups.find { it.i("id") == id }?.let { mPick(it.s("name_az"), it.s("name_en"), it.s("name_ru")) } }
        if (names.isNotEmpty()) tags.add("${wt("mod_btn")}: ${names.joinToString(", ")}")
    }
    // Size and half-portion tags are hidden for items sold by weight.
    if (m.sizes.isNotEmpty() && !m.soldByWeight) tags.add("${wt("size_tag")}: ${m.sizes.joinToString(" · ") { sizeLabel(it) }}")
    // halfPct is a percentage, and the price is rounded to hundredths: price 7.99 at 50 gives
    // 399.5, rounded to 400, shown as 4.00.
    if (m.halfPortion && !m.soldByWeight) tags.add("${wt("menu_half_tag")} ${mq(m.halfPct)}% · ${cur(Math.round(m.price * m.halfPct) / 100.0)}")
    if (dn(m.nutrition, "kcal") != null) {
        val src = if (m.nutrition.s("source") == "techcard") " · ${wt("nut_src_techcard")}" else ""
        tags.add(nutritionLine(m.nutrition) + src)
    }
    if (m.soldByWeight) tags.add(wt("menu_by_weight_label"))
    if (m.barcode.isNotEmpty()) tags.add(wt("menu_barcode_label") + " " + m.barcode)
    // The complimentary label is shown only outside shop mode.
    val isShop = AppState.session?.isShop() == true
    // Clothing counts only in shop mode, and it hides the serial and warranty tags.
    val isClothing = isShop && AppState.session?.isClothing() == true
    if (m.isComplimentary == 0 && !isShop) tags.add("${wt("menu_complimentary_label")}: ${wt("menu_complimentary_no")}")
    if (isShop) {
        val shop = listOfNotNull(
            m.o.sn("qaime_code")?.let { "e-qaimə $it" },
            if (m.o.i("serial_req") == 1 && !isClothing) tr("desk_shop_serial_req") else null,
            m.o.i("warranty_m").takeIf { it > 0 && !isClothing }?.let { "${tr("desk_shop_warranty")} $it" }
        )
        if (shop.isNotEmpty()) tags.add(shop.joinToString(" · "))
    }
    Column(Modifier.padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // With fill = false the title only shrinks and ellipsizes, so the tech-card icon stays
            // visible.
            Text(m.title, Modifier.weight(1f, fill = false), style = inter(13.sp, FontWeight.SemiBold, NQ.black), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (m.hasTechCard) Icon(Icons.Outlined.ListAlt, wtp("techcard_btn"), Modifier.size(14.dp), tint = NQ.tealDark)
        }
        if (m.composition.isNotEmpty()) Text(m.composition, style = inter(12.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Tags are shown in the order they were added above.
        tags.forEach { Small(it) }
    }
}

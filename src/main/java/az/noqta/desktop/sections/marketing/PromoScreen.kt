/*
 * Shows a branch's promotions and lets the user add, edit and delete them. PromoScreen loads the
 * list with rememberLoad, keyed on the branch id, and keeps three pieces of state that decide
 * which overlay appears: a create sheet, an edit sheet or a delete confirmation. PromoItem draws
 * one promotion tile and reports edit and delete clicks through its callbacks. PromoSheet collects
 * a title and description for each entry in LANGS, plus a price and a photo, and builds a
 * parameter list. A launched closure then saves it and receives onSaved and onClose. Both saving
 * and deleting get the loader's reload, so the list is fetched again after a change.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// Promotions list with create/edit/delete. Trilingual titles/descriptions,
// an optional price and a photo.

internal val LANGS = listOf("az" to "AZ", "en" to "EN", "ru" to "RU")

/**
 * The editing and deleting states are kept as MutableState objects so the list closure can set
 * them directly, while the delegated vars read and write the same state here.
 */
@Composable
fun PromoScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    val editingState = remember { mutableStateOf<JsonObject?>(null) }
    var editing by editingState
    val deletingState = remember { mutableStateOf<JsonObject?>(null) }
    var deleting by deletingState
    // Because the loader is keyed on ctx.branchId, a branch change starts a new load. Each load
    // runs MktPanelInfo.load before it fetches the promotion list.
    val (state, reload) = rememberLoad(ctx.branchId) {
        MktPanelInfo.load()
        Api.get("panel/promotion-list", mapOf("branch_id" to ctx.branchId))
    }

    // The add button is given ctx.branchId > 0, the same test that chooses the empty message over
    // the list below.
    DPage(
        title = wt("nav_mkt_promos"),
        sub = wt("promo_lead"),
        actions = { DButton(wt("promo_add_btn"), Icons.Outlined.Add, BtnKind.Primary, ctx.branchId > 0, onClick = { adding = true }) },
    ) {
        when {
            ctx.branchId <= 0 -> MktEmpty(wt("branch_not_found"))
            // The loaded list gets the edit/delete states to open the sheet or the confirm dialog.
            else -> DLoad(state, reload, PromoScreenPromoScreenClosure3x1(editingState, deletingState))
        }
    }

    // A null promo puts the sheet in create mode, and passing reload as onSaved refreshes the list
    // after a save.
    if (adding) PromoSheet(ctx.branchId, null, { adding = false }, reload)
    editing?.let { PromoSheet(ctx.branchId, it, { editing = null }, reload) }
    // The dialog is closed by setting deleting to null before the launch. The closure has already
    // captured p, so the target promotion is not lost when the state is cleared.
    deleting?.let { p ->
        DConfirm(
            wt("promo_delete_btn"), wt("promo_delete_confirm"), wt("promo_delete_btn"), danger = true,
            onCancel = { deleting = null },
            onConfirm = { deleting = null; scope.launch(block = PromoScreenPromoScreenClosure6x2x1x1(p, reload)) },
        )
    }
}

/* --- image left, content right. --- */

@Composable
internal fun PromoItem(p: JsonObject, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The clip is applied before the background so the white fill follows the rounded corners, and
    // the border is drawn on the same shape.
    Row(
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: square image.
        Box(
            modifier = Modifier.size(84.dp).clip(RoundedCornerShape(10.dp)).background(NQ.grayLight),
            contentAlignment = Alignment.Center,
        ) {
            // The image URL comes from the "image" field, and Crop fills the 84dp square without
            // letterboxing.
            MktRemoteImage(s(p, "image"), Modifier.fillMaxSize(), ContentScale.Crop, {})
        }

        // Right: every language row, fills to the tile bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A language gets a row only when its title is not empty. For example, if title_az is
            // set and title_en and title_ru are empty, only the AZ row is drawn. A description is
            // shown only under a title that is shown.
            LANGS.forEach { (l, tag) ->
                val t = s(p, "title_$l")
                if (t.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tag,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(NQ.teal50)
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            style = inter(10.sp, FontWeight.Bold, NQ.tealText),
                        )
                        Text(t, style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                    }
                    sn(p, "description_$l")?.let { dsc ->
                        Text(dsc, style = inter(12.5.sp, color = NQ.gray))
                    }
                }
            }

            // The column fills the tile's height, so this weighted spacer pushes the price and
            // button row to the bottom.
            Spacer(Modifier.weight(1f))

            // Price on the left, Edit/Delete pinned to the bottom-right.
            Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A price of zero or less is not shown; the "tnum" feature makes the digits equal
                // width.
                val price = d(p, "price")
                if (price > 0) Text(
                    Mkt.money(price),
                    style = inter(14.sp, FontWeight.Bold, NQ.black).copy(fontFeatureSettings = "tnum"),
                )
                // This spacer pushes the Edit and Delete buttons to the right edge, whether or not
                // a price is shown.
                Spacer(Modifier.weight(1f))
                DButton(wt("promo_edit_btn"), Icons.Outlined.Edit, onClick = onEdit)
                DButton(wt("promo_delete_btn"), Icons.Outlined.Delete, onClick = onDelete)
            }
        }
    }
}

/* --- create / edit sheet --- */

@Composable
internal fun PromoSheet(branchId: Int, promo: JsonObject?, onClose: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Every LANGS key is seeded, with an empty string when creating. The remember call has no key,
    // so these maps keep their first values for as long as this sheet stays in composition.
    val titles = remember { mutableStateMapOf<String, String>().apply { LANGS.forEach { (l) -> put(l, promo?.let { s(it, "title_$l") } ?: "") } } }
    val descs = remember { mutableStateMapOf<String, String>().apply { LANGS.forEach { (l) -> put(l, promo?.let { s(it, "description_$l") } ?: "") } } }
    // Prefill the stored price when editing.
    var price by remember { mutableStateOf(if (promo != null && present(promo, "price") && d(promo, "price") > 0) Mkt.num(d(promo, "price")) ?: "" else "") }
    var photo by remember { mutableStateOf<MktUpload?>(null) }
    // busyState and errorState are passed whole to the save closure so it can clear busy and show
    // an error after the request finishes.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var err by errorState
    val isNew = promo == null

    DSheet(
        title = if (isNew) "${wt("nav_mkt_promos")} · ${wt("promo_add_btn")}" else wt("promo_edit_btn"),
        onClose = onClose,
        onSave = {
            // At least one language name is required.
            if (LANGS.all { titles[it.first].orEmpty().isBlank() }) {
                err = wt("menu_need_language_name")
            } else {
                busy = true
                err = null
                // The parameters are added in LANGS order, title then description for each
                // language, so blank fields are still sent. For example, a title of "A" in az
                // alone gives title_az=A plus five empty values.
                val p = ArrayList<Pair<String, String>>()
                LANGS.forEach { p += "title_${it.first}" to (titles[it.first].orEmpty()); p += "description_${it.first}" to (descs[it.first].orEmpty()) }
                // An empty price posts blank rather than 0.
                p += "price" to (num(price)?.let { Mkt.num(it) } ?: "")
                // Editing sends the promotion's id, and creating sends branch_id instead, so a
                // request never carries both.
                if (promo != null) p += "id" to i(promo, "id").toString() else p += "branch_id" to branchId.toString()
                // The current upload is copied into a local value, so the closure receives the
                // photo selected at the moment of saving.
                val file = photo
                scope.launch(block = PromoScreenPromoSheetClosure1x1x4(isNew, p, file, onSaved, onClose, busyState, errorState))
            }
        },
        saveLabel = if (isNew) wt("promo_add_btn") else wt("promo_save_btn"),
        busy = busy,
        error = err,
        width = 680.dp,
    ) {
        // One row per language, labelled with its language tag.
        LANGS.forEach { (l, tag) ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Box(
                    modifier = Modifier.size(28.dp, h).clip(RoundedCornerShape(6.dp)).background(NQ.teal50),
                    contentAlignment = Alignment.Center,
                ) { Text(tag, style = inter(11.sp, FontWeight.Bold, NQ.tealText)) }
                // Typing writes into the state map, which recomposes the field with the new text.
                DField(wt("promo_name_$l"), titles[l].orEmpty(), { titles[l] = it }, Modifier.weight(1f))
                DField(wt("promo_desc_$l"), descs[l].orEmpty(), { descs[l] = it }, Modifier.weight(1f))
            }
        }
        MktHint(wt("promo_lang_hint"))
        // Price and photo share a row.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The price stays a string while it is edited; it is parsed only on save.
            DField(wt("promo_price_label"), price, { price = it }, Modifier.width(200.dp), numeric = true)
            // When editing, the existing image URL is passed for display. Picking a file stores it
            // in photo, which the save step then hands to the closure.
            MktPhotoField(
                if (isNew) wt("promo_photo_label") else wt("promo_new_photo_label"),
                "image",
                promo?.let { s(it, "image") },
                photo,
            ) { photo = it }
        }
    }
}

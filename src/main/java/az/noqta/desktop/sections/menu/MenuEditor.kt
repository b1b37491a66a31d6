/*
 * Builds the sheet that adds or edits one menu item by writing every field straight into a shared
 * MenuDraft, then hands that draft to saveMenu when the user saves. Session flags choose the
 * layout: shop items get ShopItemFields and level prices, clothing also drops sizes, and
 * restaurant items get weight, department, nutrition and half-portion fields. A photo moves from
 * the file dialog as raw bytes, is checked by a small decode, passes through MPhotoCrop, and
 * returns as cropped bytes plus a preview that saveMenu reads from photoState. Small setter
 * functions filter shop and size input before it reaches the draft.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.shop.ShopApi
import az.noqta.desktop.shop.ShopLevel
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.openFileDialog
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import java.util.concurrent.atomic.AtomicLong
import androidx.compose.material.icons.outlined.Delete
import az.noqta.desktop.ui.kit.DInput
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.runtime.MutableState
import kotlin.math.min

/**
 * Menu item add/edit sheet with multilingual (AZ|EN|RU) name and composition fields.
 */

@Composable
internal fun MenuEditorSheet(
    branchId: Int,
    cats: List<MCat>,
    ings: List<MIng>,
    draft: MenuDraft,
    onCreated: (String) -> Unit = {},
    onClose: (saved: Boolean) -> Unit,
) {
    rememberMInfo()
    val scope = rememberCoroutineScope()
    val isEdit = draft.id != null
    // Sizes only count when the item is not sold by weight. For example, two sizes with
    // soldByWeight set give false, so the flat price field stays editable.
    val hasSizes = draft.sizes.isNotEmpty() && !draft.soldByWeight
    // Busy, error and photo are kept as MutableState objects as well as delegated vars, because
    // save() passes the holders themselves to saveMenu rather than their current values.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    /** Cropped photo bytes, uploaded on save. */
    val photoState = remember { mutableStateOf<ByteArray?>(null) }
    var photo by photoState
    /** Preview of the cropped photo. */
    var photoPreview by remember { mutableStateOf<ImageBitmap?>(null) }
    /** Bytes queued for the crop dialog; cleared on apply or cancel. */
    var cropSource by remember { mutableStateOf<ByteArray?>(null) }
    // A null session makes both flags false, which gives the restaurant layout. Clothing can only
    // be true when shop is true.
    val shop = AppState.session?.isShop() == true
    val clothing = shop && AppState.session?.isClothing() == true
    val levelsState = remember { mutableStateOf<List<ShopLevel>>(emptyList()) }
    var levels by levelsState
    // This effect is keyed on shop, so it runs again if that flag changes. For restaurants the
    // list stays empty.
    LaunchedEffect(shop) { if (shop) levels = ShopApi.levels() }
    // In edit mode the title joins the edit label with the result of mAzFirst, given the az, en
    // and ru titles in that order.
    val title = if (isEdit) "${wt("menu_edit_btn")}: ${mAzFirst(draft.titles["az"], draft.titles["en"], draft.titles["ru"])}" else tr("mac_menua_new_item")

    // This is a local function so that DSheet can take it as ::save. Each call passes the current
    // holders and flags to saveMenu.
    fun save() = saveMenu(draft, shop, scope, errorState, busyState, isEdit, branchId, onCreated, onClose, levelsState, photoState)

    // saving and error read the same holders that saveMenu receives, so its changes show up in the
    // sheet.
    DSheet(
        title = title,
        onClose = { onClose(false) },
        onSave = ::save,
        saveLabel = if (isEdit) wt("menu_save_btn") else wt("menu_add_btn"),
        maxWidth = 880.dp,
        saving = busy,
        error = error,
    ) {
        // Each language row writes into draft.titles and draft.comps under the keys "az", "en" and
        // "ru". An absent entry shows as an empty field.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Name and composition in each language (az, en, ru).
            listOf("az", "en", "ru").forEach { l ->
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        Modifier.size(30.dp, h).clip(RoundedCornerShape(6.dp)).background(NQ.teal50),
                        Alignment.Center,
                    ) {
                        Text(l.uppercase(), style = inter(11.sp, FontWeight.Bold, NQ.tealText))
                    }
                    DField(
                        label = wt("menu_name_$l"),
                        value = draft.titles[l].orEmpty(),
                        onChange = { draft.titles[l] = it },
                        modifier = Modifier.width(300.dp),
                    )
                    DField(
                        label = wt("menu_composition_$l"),
                        value = draft.comps[l].orEmpty(),
                        onChange = { draft.comps[l] = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            MHint(wt("menu_lang_hint"))
        }
        HorizontalDivider(color = NQ.border)

        // ── Category + price (+ weight for restaurant items) ──
        // Optional category: the empty choice comes first.
        val catOptions = listOf(Pair("", wt("category_select_none"))) +
            MCats.ordered(cats).map { it.id to MCats.label(it.id, cats) }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MSearchPicker(
                options = catOptions,
                value = draft.categoryId,
                modifier = Modifier.weight(1f),
                placeholder = wt("category_select_label"),
            ) { draft.categoryId = it }
            // Portion weight is shown for restaurant items only.
            if (!shop) {
                // Weight is kept as raw text in the draft; nothing here checks it.
                DField(label = wt("menu_weight_label"), value = draft.weight, onChange = { draft.weight = it }, modifier = Modifier.width(120.dp))
            }
            // The label comes from wtCur, the same source used for the cost and size price labels.
            DField(
                label = wtCur("menu_price_label"),
                value = draft.price,
                onChange = { draft.price = it },
                // The flat price is read-only while the item has sizes.
                modifier = Modifier.width(130.dp),
                enabled = !hasSizes,
            )
            // Cost price stays editable even while sizes are present; only the flat price depends
            // on hasSizes.
            DField(label = wtCur("menu_cost_price_label"), value = draft.costPrice, onChange = { draft.costPrice = it }, modifier = Modifier.width(150.dp))
        }

        if (shop) {
            // levels is empty until ShopApi.levels() returns, so the level price row appears only
            // after loading.
            ShopItemFields(draft, levels, clothing)
        } else {
            // ── Restaurant: department, barcode and prep time ──
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The department picker writes its choice straight into draft.department.
                MGroupPicker(draft.department, { draft.department = it }, Modifier.weight(1f))
                DField(label = wt("menu_barcode_label"), value = draft.barcode, onChange = { draft.barcode = it }, modifier = Modifier.weight(1f), placeholder = wt("menu_barcode_placeholder"))
                // Approximate kitchen prep time in minutes; optional.
                DField(label = wt("cook_min_label"), value = draft.cookMin, onChange = { draft.cookMin = it }, modifier = Modifier.width(200.dp), placeholder = wt("cook_min_ph"))
            }
            // ── Pickup and delivery prices ──
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Pickup and delivery prices are free text with a shared placeholder; they are not
                // filtered here.
                DField(label = wt("menu_price_pickup_label"), value = draft.pricePickup, onChange = { draft.pricePickup = it }, modifier = Modifier.weight(1f), placeholder = wt("menu_type_price_ph"))
                DField(
                    label = wt("menu_price_delivery_label"),
                    value = draft.priceDelivery,
                    onChange = { draft.priceDelivery = it },
                    modifier = Modifier.weight(1f),
                    placeholder = wt("menu_type_price_ph"),
                )
            }
            MHint(wt("menu_type_price_hint") + "  " + wt("cook_min_hint"))
        }

        // Sizes are hidden for clothing items.
        if (!clothing) {
            HorizontalDivider(color = NQ.border)
            MLabel(wt("size_label"))
            MHint(wt("size_hint"))
            // This warns when sizes exist while weight selling is on. In that case hasSizes is
            // false and the sizes no longer lock the flat price.
            if (draft.soldByWeight && draft.sizes.isNotEmpty()) {
                DNotice(wt("menu_by_weight_label"), false)
            }
            // Each SizeRow gets a remove callback bound to its own SizeDraft, so pressing remove
            // takes that object out of draft.sizes.
            draft.sizes.forEach { z -> SizeRow(z, ings) { draft.sizes.remove(z) } }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                DButton(text = wt("size_add"), leading = Icons.Outlined.Add) {
                    // The first size takes the item's price when one is set.
                    draft.sizes.add(SizeDraft().also {
                        // The isEmpty check runs before add, so it is true only for the first
                        // size. If the price is "5" and the list is empty, the new size starts at
                        // "5"; any later size keeps the SizeDraft default.
                        if (draft.sizes.isEmpty() && draft.price.isNotEmpty()) it.price = draft.price
                    })
                }
            }
        }

        // Half portion (restaurant items); the percent keeps digits and dots only.
        if (!shop) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                    DCheck(wt("menu_half_label"), draft.halfPortion, { draft.halfPortion = it })
                }
                if (draft.halfPortion) {
                    DField(
                        label = wt("menu_half_pct_label"),
                        value = draft.halfPct,
                        onChange = { v -> draft.halfPct = v.filter { it.isDigit() || it == '.' }.take(6) },
                        modifier = Modifier.width(170.dp),
                    )
                }
            }
            MHint(wt("menu_half_hint"))
        }

        HorizontalDivider(color = NQ.border)

        // ── VAT and complimentary pickers ──
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The current vat value is passed both into MInfo.vatOptions and as the selected
            // value.
            DPicker(
                wt("vat_label"),
                MInfo.vatOptions(draft.vat),
                draft.vat,
                { draft.vat = it },
                Modifier.weight(1f),
            )
            // Complimentary applies to restaurant items only.
            if (!shop) {
                // Complimentary is a two-option picker mapping true and false to yes and no
                // labels.
                DPicker(wt("menu_complimentary_label"), listOf(true to wt("menu_complimentary_yes"), false to wt("menu_complimentary_no")), draft.complimentary, { draft.complimentary = it }, Modifier.weight(1f))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            if (!clothing) {
                // One flag, draft.soldByWeight, sits behind both labels: the fractional label for
                // shops and the by-weight label for restaurants. It is hidden for clothing.
                DCheck(if (shop) tr("desk_shop_fractional") else wt("menu_by_weight_label"), draft.soldByWeight, { draft.soldByWeight = it })
            }
            // The goods checkbox appears in every layout, and the hint under it shows only while
            // it is checked.
            DCheck(wt("menu_goods_label"), draft.isGoods, { draft.isGoods = it })
            // Kitchen flag for restaurant items only.
            if (!shop) {
                // Restaurant-only flag, written straight to draft.isKitchen.
                DCheck(wt("menu_kitchen_label"), draft.isKitchen, { draft.isKitchen = it })
            }
        }
        if (draft.isGoods) {
            MHint(wt("menu_goods_hint"))
        }

        HorizontalDivider(color = NQ.border)

        // ── Nutrition (restaurant items): kcal and macros ──
        if (!shop) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The four nutrition values go into the draft as typed, with no filtering here.
                DField(wt("nut_kcal"), draft.kcal, { draft.kcal = it }, modifier = Modifier.weight(1f))
                DField(wt("nut_prot"), draft.prot, { draft.prot = it }, modifier = Modifier.weight(1f))
                DField(wt("nut_fat"), draft.fat, { draft.fat = it }, modifier = Modifier.weight(1f))
                DField(wt("nut_carb"), draft.carb, { draft.carb = it }, modifier = Modifier.weight(1f))
            }
            MHint(wt("nut_menu_hint"))
            HorizontalDivider(color = NQ.border)
        }

        // ── Photo: picked from disk and cropped; the preview shows the cropped image ──
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            val sh = RoundedCornerShape(10.dp)
            Box(
                Modifier.size(96.dp).clip(sh).border(1.dp, NQ.border, sh),
                Alignment.TopStart,
            ) {
                // A freshly cropped preview takes precedence. Otherwise MThumb shows the draft's
                // existing image.
                val p = photoPreview
                if (p != null) {
                    Image(
                        p,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    MThumb(draft.image, size = 96.dp, radius = 10.dp)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (isEdit) wt("menu_new_photo_label") else wt("menu_photo_label"),
                    style = inter(12.sp, FontWeight.Medium, NQ.gray),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DButton(
                        tr("mac_menua_choose_photo"),
                        leading = Icons.Outlined.AddPhotoAlternate,
                    ) {
                        // A cancelled dialog gives null, so the ?.let body does not run and
                        // nothing changes.
                        openFileDialog(
                            tr("mac_menua_choose_photo"),
                            listOf("jpg", "jpeg", "png", "webp", "gif", "bmp"),
                        )?.let { f ->
                            val b = runCatching { f.readBytes() }.getOrNull()
                            // Decoding at maxDim 64 only confirms that the bytes form an image
                            // before the crop dialog opens. A read error, caught by runCatching,
                            // and an undecodable file both end in the same toast.
                            if (b != null && MImages.decode(b, maxDim = 64) != null) cropSource = b
                            else Toast.show(wt("io_read_failed"))
                        }
                    }
                    // This shows only after a crop has been applied. Clearing photo and preview
                    // brings back the draft.image thumbnail, and saveMenu then sees a null photo.
                    if (photo != null) {
                        DButton(tr("cancel"), leading = Icons.Outlined.Close) {
                            photo = null
                            photoPreview = null
                        }
                    }
                }
            }
        }
    }

    // Crop dialog for the chosen photo; applying sets the photo and its preview.
    cropSource?.let { src ->
        MPhotoCrop(
            bytes = src,
            onCancel = { cropSource = null },
            onApply = { out, prev ->
                photo = out
                photoPreview = prev
                cropSource = null
            },
        )
    }
}

/* ══════════════════════════════════════════════════════════════════════ *
 *  Shared field helpers
 * ══════════════════════════════════════════════════════════════════════ */

// ── shop item fields ───────────────────────────────────────────────────

/** Shop item fields: barcode, measure unit, qaime code, serial/warranty
 *  and per-level prices. [clothing] hides the measure unit and the
 *  serial/warranty row. */
@Composable
private fun ShopItemFields(draft: MenuDraft, levels: List<ShopLevel>, clothing: Boolean = false) {
    // measure units: stored key to display label
    val units = listOf(
        "" to tr("desk_shop_unit_pcs"), "kg" to "kg", "m" to "m",
        "m2" to "m²", "m3" to "m³", "l" to "l",
    )
    // The barcode, measure unit and qaime fields share one row. Their changes go through the
    // on*Change forwarders and the setters behind them.
    Row(verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DField(wt("menu_barcode_label"), draft.barcode, { onBarcodeChange(draft, it) },
            m = Modifier.weight(1f),
            ph = wt("menu_barcode_placeholder"))
        // clothing items have no measure unit
        if (!clothing) {
            // A measureUnit that is not among the listed keys falls back to "", the pieces entry.
            // The draft keeps its value until the user picks one.
            val pick = units.firstOrNull { it.first == draft.measureUnit }?.first ?: ""
            DPicker(tr("desk_shop_measure_unit"), units, pick, { onMeasureUnitChange(draft, it) },
                w = 170.dp)
        }
        // The placeholder is ten zeros, matching the digit filter and ten-character cap in
        // setQaimeCode.
        DField(tr("desk_shop_qaime"), draft.qaimeCode, { onQaimeCodeChange(draft, it) },
            m = Modifier.width(260.dp), ph = "0000000000")
    }
    // warn when the qaime code is invalid
    if (!draft.qaimeOk) {
        // Shown whenever draft.qaimeOk is false.
        DNotice(tr("desk_shop_qaime_bad"))
    }
    // serial & warranty row, not shown for clothing
    if (!clothing) {
        Row(verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // box takes the field height so the checkbox lines up with the fields
            Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                // Goes through onSerialReqChange to setSerialReq.
                DCheck(tr("desk_shop_serial_req"), draft.serialReq, { onSerialReqChange(draft, it) })
            }
            // setWarrantyM keeps at most three digits.
            DField(tr("desk_shop_warranty"), draft.warrantyM, { onWarrantyChange(draft, it) },
                m = Modifier.width(150.dp), numeric = true)
        }
    }
    // per-level prices; the placeholder shows the level's discount
    if (levels.isNotEmpty()) {
        MLabel(tr("desk_shop_level_prices"))
        Row(verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (lv in levels) {
                // A level with a blank name is labelled "#" followed by its k.
                val nm = lv.name.ifBlank { "#${lv.k}" }
                // Level prices are read and written in draft.levelPrices under lv.k; a missing
                // entry shows as "".
                DField(nm, draft.levelPrices[lv.k] ?: "",
                    { onLevelPriceChange(draft, lv, it) }, m = Modifier.weight(1f),
                    ph = if (lv.pct > 0.0) "−${mq(lv.pct)}%" else "")
            }
        }
        MHint(tr("desk_shop_lp_hint"))
    }
}

// ── MProps ─────────────────────────────────────────────────────────────

/** Property row: name, kj flag, range and value. */
private data class MpRow(
    val key: Long, val name: String, val kj: Boolean, val r: String, val v: String,
)

/**
 * Process-wide counter starting at 0; incrementAndGet on it gives distinct values even across
 * threads.
 */
private val mpUid = AtomicLong()

/** Display text of a row: name, then range and/or value. */
private fun mpXT(it: MpRow): String {
    /**
     * Name, range and value are trimmed before the when is checked.
     */
    val k = it.name.trim(); val r = it.r.trim(); val v = it.v.trim()
    /**
     * Examples: a blank name gives "". Name "Size" alone gives "Size". With value "XL" it gives
     * "Size: XL". With range "S-L" and value "XL" it gives "Size: S-L · XL".
     */
    return when {
        k.isEmpty() -> ""; r.isEmpty() && v.isEmpty() -> k
        r.isEmpty() -> "$k: $v"; v.isEmpty() -> "$k: $r"; else -> "$k: $r · $v"
    }
}

// One size row: its name, price, factor and own-tc fields,
// its own ingredient rows, and the add and remove buttons.
@Composable
private fun SizeRow(
    z: SizeDraft,
    ings: List<MIng>,
    onRemove: () -> Unit,
) {
    // One shape serves both clip and border so their corners match.
    val sh = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().clip(sh).background(NQ.bg).border(1.dp, NQ.border, sh)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // fields row: three name fields + price
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Per-language size names are written straight into z.names, without the 30-character
            // cap that setSizeName applies.
            listOf("az", "en", "ru").forEach { l ->
                DField(
                    "${wt("size_name")} ${l.uppercase()}", z.names[l] ?: "",
                    { z.names[l] = it }, Modifier.weight(1f),
                )
            }
            // The size price is free text.
            DField(
                wtCur("size_price"), z.price,
                { z.price = it }, Modifier.width(110.dp),
            )
        }
        // factor + own tc toggle + remove
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The factor field is hidden while the size has its own tc list, but z.factor keeps
            // its value.
            if (!z.ownTc) {
                DField(
                    wt("size_factor"), z.factor,
                    { z.factor = it }, Modifier.width(110.dp),
                )
            }
            Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                // The checkbox sets z.ownTc directly rather than through setOwnTc, so a size with
                // an empty tc list shows only the add button after being switched on.
                DCheck(wt("size_own_tc"), z.ownTc, { z.ownTc = it })
            }
            Spacer(Modifier.weight(1f))
            DButton(wt("size_remove"), Icons.Outlined.Delete, onClick = onRemove)
        }
        if (z.ownTc) {
            // ingredient choices, with a dash entry for "none"
            val opts = listOf(0 to "\u2014") + ings.map { it.id to it.label }
            z.tc.forEach { l ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each line's picker and quantity write into that SizeTcDraft.
                    MSearchPicker(opts, l.ingId, Modifier.weight(1f)) { l.ingId = it }
                    DInput(l.qty, { l.qty = it }, Modifier.width(110.dp), wt("size_tc_qty"))
                    // Removes this line from z.tc.
                    MIconBox(Icons.Outlined.Close, NQ.red) { z.tc.remove(l) }
                }
            }
            Row {
                // Appends an empty line for the user to fill in.
                DButton(wt("size_tc_add"), Icons.Outlined.Add) { z.tc.add(SizeTcDraft()) }
            }
        }
    }
}

// ── Photo crop (pan + uniform zoom) ──────────────────────────────

private const val PHOTO_VIEW = 400

/**
 * Sheet that scales the image to cover a square viewport, lets the user pan and zoom it
 * inside the viewport and hands back what the viewport shows.
 */
@Composable
fun MPhotoCrop(bytes: ByteArray, onCancel: () -> Unit, onDone: ((ByteArray, ImageBitmap) -> Unit)? = null, onApply: ((ByteArray, ImageBitmap) -> Unit)? = null) {
    // onDone wins over onApply; if both are null, confirming does nothing.
    val onDone: (ByteArray, ImageBitmap) -> Unit = onDone ?: onApply ?: { _, _ -> }
    // Decoding is keyed on bytes, and any exception becomes null.
    val src = remember(bytes) { runCatching { SkiaImage.makeFromEncoded(bytes) }.getOrNull() }
    // Undecodable bytes close the dialog through an effect, and the early return keeps the rest
    // from being composed with a null image.
    if (src == null) { LaunchedEffect(Unit) { onCancel() }; return }
    // The on-screen preview is decoded with 1600 passed as its size limit, falling back to the
    // full image. Rendering always draws from src.
    val preview = remember(bytes) { MImages.decode(bytes, 1600) ?: src.toComposeImageBitmap() }
    val density = LocalDensity.current
    // Viewport side in pixels: 400 dp at density 2 is 800 px.
    val vp = with(density) { PHOTO_VIEW.dp.toPx() }
    // This cover scale makes the shorter side fill the viewport. A 1200×800 image in a 400 px
    // viewport gets max(0.333, 0.5) = 0.5, which displays at 600×400.
    val cover0 = maxOf(vp / src.width, vp / src.height)
    var zoom by remember { mutableStateOf(1f) }
    val displayedW = src.width * cover0 * zoom
    val displayedH = src.height * cover0 * zoom
    // The image starts centred. For that 600×400 case the offset is ((400−600)/2, 0) = (−100, 0).
    var offset by remember {
        mutableStateOf(Offset((vp - src.width * cover0) / 2f, (vp - src.height * cover0) / 2f))
    }

    // Draws the part of the image inside the viewport and encodes it as JPEG.
    fun render(): Pair<ByteArray, ImageBitmap>? {
        // Output is a vp×vp bitmap, drawn in the same pixel coordinates as the on-screen layout so
        // that the result matches what the viewport shows.
        val size = vp.toInt().coerceAtLeast(1)
        val out = Bitmap().apply { allocN32Pixels(size, size) }
        Canvas(out).apply {
            clear(Color.TRANSPARENT)
            drawImageRect(
                src,
                Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeXYWH(offset.x, offset.y, displayedW, displayedH),
                SamplingMode.MITCHELL,
                Paint().apply { isAntiAlias = true },
                true,
            )
        }
        // A failed JPEG encode, at quality 88, returns null, and the confirm handler turns that
        // into an error toast.
        val jpeg = SkiaImage.makeFromBitmap(out).encodeToData(EncodedImageFormat.JPEG, 88)?.bytes ?: return null
        return jpeg to out.asComposeImageBitmap()
    }

    // Keeps the image covering the whole viewport.
    fun clamp(o: Offset, w: Float = displayedW, h: Float = displayedH): Offset = Offset(
        o.x.coerceIn(min(0f, vp - w), 0f),
        o.y.coerceIn(min(0f, vp - h), 0f),
    )

    // Confirm renders the crop and passes the JPEG bytes and bitmap to the callback. Closing calls
    // onCancel without rendering.
    DSheet(
        title = wt("photo_crop_title"),
        onClose = onCancel,
        onConfirm = {
            val out = render()
            if (out != null) onDone(out.first, out.second) else Toast.show(tr("error_generic"))
        },
        confirmLabel = wt("photo_crop_apply"),
        width = 480.dp,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(PHOTO_VIEW.dp).clipToBounds()
                    .border(1.dp, NQ.border)
                    .pointerInput(displayedW, displayedH) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // The clamp range is never empty, because its lower bound is capped
                            // at zero.
                            offset = clamp(Offset(offset.x + drag.x, offset.y + drag.y))
                        }
                    },
            ) {
                Image(
                    preview,
                    null,
                    modifier = Modifier.layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            Constraints.fixed(
                                displayedW.toInt().coerceAtLeast(1),
                                displayedH.toInt().coerceAtLeast(1),
                            ),
                        )
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(offset.x.toInt(), offset.y.toInt())
                        }
                    },
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ZoomOut, null, tint = NQ.gray, modifier = Modifier.size(18.dp))
            // The range starts at 1, so the displayed size never drops below the cover size and
            // the image always fills the viewport.
            Slider(
                value = zoom, onValueChange = {
                    val cx = vp / 2f - offset.x; val cy = vp / 2f - offset.y
                    val factor = it / zoom; zoom = it
                    offset = clamp(
                        Offset(vp / 2f - cx * factor, vp / 2f - cy * factor),
                        src.width * cover0 * it,
                        src.height * cover0 * it,
                    )
                }, valueRange = 1f..3f,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = NQ.tealDark,
                    activeTrackColor = NQ.tealDark,
                    inactiveTrackColor = NQ.border,
                ),
            )
            // The icons on either side of the slider only label its direction.
            Icon(Icons.Outlined.ZoomIn, null, tint = NQ.gray, modifier = Modifier.size(18.dp))
        }
    }
}

/** Ölçü vahidi. */
private fun setMeasureUnit(d: MenuDraft, v: String) {
    // Stores the key as given; ShopItemFields only offers keys from its units list.
    d.measureUnit = v
}

/** qaimə kodu: yalnız rəqəm, ≤10. */
private fun setQaimeCode(d: MenuDraft, v: String) {
    // Example: "AB-12345678901" keeps its digits "12345678901", and the cap cuts that to
    // "1234567890".
    d.qaimeCode = v.filter { it.isDigit() }.take(10)
}

/** Seriya tələb bayrağı. */
private fun setSerialReq(d: MenuDraft, v: Boolean) {
    // Stored unchanged.
    d.serialReq = v
}

/** Zəmanət (ay): yalnız rəqəm, ≤3. */
private fun setWarrantyM(d: MenuDraft, v: String) {
    // Example: "24 ay" becomes "24", and "1200" becomes "120".
    d.warrantyM = v.filter { it.isDigit() }.take(3)
}

/** Səviyyə qiyməti: rəqəm, nöqtə və vergül (vergül nöqtəyə çevrilir), ≤10, key=lv.k. */
private fun setLevelPrice(d: MenuDraft, lv: ShopLevel, v: String) {
    // Commas become dots after filtering and before the cap, so "1 250,5" turns into "1250.5".
    // Several dots are not rejected.
    d.levelPrices[lv.k] = v.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.').take(10)
}

/** Ölçü adı (açar üzrə, ≤30). */
private fun setSizeName(z: SizeDraft, l: String, v: String) {
    // Over-long names are cut, not refused.
    z.names[l] = v.take(30)
}

/** Ölçü qiyməti (yoxlamasız). */
private fun setSizePrice(z: SizeDraft, v: String) {
    // Stored as typed.
    z.price = v
}

/** Ölçü əmsalı (yoxlamasız). */
private fun setSizeFactor(z: SizeDraft, v: String) {
    // Stored as typed.
    z.factor = v
}

/** Öz texnoloji kartı işarəsi; açılanda siyahı boşdursa boş ingredient sətri əlavə edilir. */
private fun setOwnTc(z: SizeDraft, v: Boolean) {
    // Switching off leaves z.tc untouched, so the lines come back if the flag is turned on again.
    z.ownTc = v
    if (v && z.tc.isEmpty()) z.tc.add(SizeTcDraft())
}

/** Ingredient seçimi. */
private fun setIngId(l: SizeTcDraft, v: Int) {
    // An id of 0 is the dash choice in SizeRow's options.
    l.ingId = v
}

/** Miqdar (yoxlamasız). */
private fun setQty(l: SizeTcDraft, v: String) {
    // Stored as typed.
    l.qty = v
}

// ── Foto kadrlama ──────────
private const val RENDER = 800 // render kvadratı

/** Sürüşməni [vp - w, 0] və [vp - h, 0] aralığında saxlayır ki, şəkil kadrı örtsün. */
private fun clamp(sw: Float, sh: Float, vp: Float, o: Offset, w: Float = sw, h: Float = sh): Offset =
    Offset(o.x.coerceIn(min(0f, vp - w), 0f), o.y.coerceIn(min(0f, vp - h), 0f))

/** Kadrı ağ fonlu RENDER×RENDER PNG-yə çəkir; xəta olsa null. */
private fun renderCrop(
    vp: Float, src: org.jetbrains.skia.Image, sw: Float, sh: Float,
    offset: MutableState<Offset>,
): Pair<ByteArray, ImageBitmap>? = runCatching {
    // Output side is RENDER pixels, independent of the on-screen viewport.
    val out = RENDER
    // Scale from viewport to output: with vp = 400, k = 2.
    val k = out / vp // viewport→render miqyası
    // The white clear means any area the image does not cover comes out white rather than
    // transparent.
    val surf = org.jetbrains.skia.Surface.makeRasterN32Premul(out, out)
    surf.canvas.clear(org.jetbrains.skia.Color.WHITE)
    // The offset is read once, so the whole draw uses one consistent position.
    val dst = offset.value
    // With k = 2, offset (−100, 0) and a 600×400 size, the destination rect is (−200, 0, 1200,
    // 800).
    surf.canvas.drawImageRect(
        src,
        org.jetbrains.skia.Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
        org.jetbrains.skia.Rect.makeXYWH(dst.x * k, dst.y * k, sw * k, sh * k),
        org.jetbrains.skia.SamplingMode.LINEAR, null, true,
    )
    val composed = surf.makeImageSnapshot()
    // A null encode gives null through the safe-call chain, and any exception inside the block
    // gives null through runCatching.
    composed.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)?.bytes?.to(composed.toComposeImageBitmap())
}.getOrNull()

// The shop fields' change handlers under the names ShopItemFields calls them by.
private fun onBarcodeChange(d: MenuDraft, v: String) = onBarcodeChanged(d, v)
/**
 * Each on*Change forwards to its matching set* function, so the input filtering happens in the
 * setters.
 */
private fun onMeasureUnitChange(d: MenuDraft, v: String) = setMeasureUnit(d, v)
private fun onQaimeCodeChange(d: MenuDraft, v: String) = setQaimeCode(d, v)
private fun onSerialReqChange(d: MenuDraft, v: Boolean) = setSerialReq(d, v)
private fun onWarrantyChange(d: MenuDraft, v: String) = setWarrantyM(d, v)
private fun onLevelPriceChange(d: MenuDraft, lv: ShopLevel, v: String) = setLevelPrice(d, lv, v)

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

/**
 * Menu item add/edit sheet with multilingual (AZ|EN|RU) name and composition fields.
 */

@Composable
fun MenuEditorSheet(
    branchId: Int,
    cats: List<MCat>,
    ings: List<MIng>,
    draft: MenuDraft,
    onCreated: (String) -> Unit = {},
    onClose: (saved: Boolean) -> Unit,
) {
    rememberMInfo()
    val scope = rememberCoroutineScope()
    // An item with an id is edited in place; one without an id is created.
    val isEdit = draft.id != null
    // A sold-by-weight item counts as having no sizes even when rows exist, so the flat price
    // stays editable and clothing pricing ignores variant prices.
    val hasSizes = draft.sizes.isNotEmpty() && !draft.soldByWeight
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Cropped photo bytes, uploaded on save. */
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    /** Preview of the cropped photo. */
    var photoPreview by remember { mutableStateOf<ImageBitmap?>(null) }
    /** Bytes queued for the crop dialog; cleared on apply or cancel. */
    var cropSource by remember { mutableStateOf<ByteArray?>(null) }
    // clothing implies shop, so every clothing-only branch can rely on shop being true.
    val shop = AppState.session?.isShop() == true
    val clothing = shop && AppState.session?.isClothing() == true
    var levels by remember { mutableStateOf<List<ShopLevel>>(emptyList()) }
    // Levels are loaded only for shops; restaurant sessions keep the empty list.
    LaunchedEffect(shop) { if (shop) levels = ShopApi.levels() }
    // In edit mode the title shows the item's stored name, built from the az, en and ru titles.
    val title = if (isEdit) "${wt("menu_edit_btn")}: ${mAzFirst(draft.titles["az"], draft.titles["en"], draft.titles["ru"])}" else tr("mac_menua_new_item")

    fun save() {
        // A missing language counts as empty, and surrounding spaces are removed before the
        // checks.
        val titleAz = draft.titles["az"]?.trim().orEmpty()
        val titleEn = draft.titles["en"]?.trim().orEmpty()
        val titleRu = draft.titles["ru"]?.trim().orEmpty()
        val compAz = draft.comps["az"]?.trim().orEmpty()
        // A decimal comma is accepted: "1,5" becomes "1.5" before the weight checks and the
        // request.
        val weight = draft.weight.replace(",", ".").trim()
        // Checks run top to bottom and only the first match applies. Every branch but else ends
        // save without starting a request, so the order decides which message the user sees.
        when {
            (if (shop) titleAz else titleAz.ifEmpty { titleEn }).isEmpty() -> error = "item_required"
            (!shop && kcalMissing(draft.kcal)) -> error = "nutrition_missing"
            // Nutrition applies to restaurant items only, and all four values must pass mIsNum.
            !shop && !(draft.kcal.mIsNum() && draft.prot.mIsNum() && draft.fat.mIsNum() && draft.carb.mIsNum()) -> error = "nutrition_invalid"
            // Every shop size needs a known label, and sizes must be unique.
            (shop && !clothing && draft.sizes.any { it.size.trim().isEmpty() || wt("shop_size_${it.size}").startsWith("shop_size_") }) -> error = "shop_sizes_label"
            (shop && draft.sizes.size != draft.sizes.map { it.size.trim() }.distinct().size) -> error = "shop_sizes_dup"
            (shop && !clothing && draft.sizes.any {
                // A variant may leave its size blank only when attr1 or attr2 is a shopping axis
                // of the item's axis set.
                val axis = MInfo.isShoppingAxis(draft.axisSet, it.attr1) ||
                    MInfo.isShoppingAxis(draft.axisSet, it.attr2)
                it.size.trim().isEmpty() && !axis
            }) -> {
                error = "shop_variant_axis_missing"; return
            }
            (shop && !clothing) && run {
                // Rows without a barcode are never compared. The key joins size, color, print,
                // open price, material and gender target with "|", then appends "#" and the
                // barcode. One barcode may therefore repeat across rows that differ in any of
                // those fields, but not on two otherwise identical rows.
                val seen = HashSet<String>()
                draft.sizes.any { z ->
                    val key = if (z.barcode.isBlank()) null
                    else listOf(z.size, z.color, z.print, z.openPrice,
                        z.material, z.genderTarget).joinToString("|") + "#" + z.barcode.trim()
                    // add returns false for a key already in the set, which flags the duplicate.
                    key != null && !seen.add(key)
                }
            } -> {
                error = "shop_variant_barcode_dup"; return
            }
            (shop && !clothing && draft.sizes.any { z ->
                MInfo.isShoppingAxis(draft.axisSet, z.attr1) || MInfo.isShoppingAxis(draft.axisSet, z.attr2)
            }) -> {
                if (draft.weight.trim().isNotEmpty()) { error = "shop_variant_weight_requires_base"; return }
                if (draft.price.trim().isEmpty()) { error = "shop_variant_base_required"; return }
            }
            (shop && !clothing && draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr1) } && weight.toDoubleOrNull()?.let { it > 0 } != true) -> {
                error = "shop_weight_base_required"; return
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) &&
                draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr2) }) -> {
                error = "shop_weight_dual_shopping"; return
            }
            (shop && !clothing && draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr1) } && draft.costPrice.trim().toDoubleOrNull() == null) -> {
                error = "shop_weight_base_cost_required"
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) && weight.toDoubleOrNull() == null) -> {
                error = "shop_weight_base_value_required"
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) && draft.costPrice.trim().toDoubleOrNull() == null) -> {
                error = "shop_weight_base_cost_required"
            }
            (shop && clothing) && draft.sizes.isEmpty() -> {
                // A clothing card needs at least one variant. Each variant needs its own axis and
                // barcode, and the card needs its own barcode too.
                error = "clothing_card_empty"
            }
            (shop && clothing) && draft.sizes.any { it.sizeAxis.isBlank() } -> {
                error = "clothing_variant_axis_missing"
            }
            (shop && clothing) && draft.barcode.trim().isEmpty() -> {
                error = "clothing_barcode_required"
            }
            (shop && clothing) && draft.sizes.any { it.barcode.isBlank() } -> {
                error = "clothing_variant_barcode_required"
            }
            (shop && clothing) && draft.sizes.any { z ->
                MInfo.isShoppingAxis(draft.axisSet, z.attr1) || MInfo.isShoppingAxis(draft.axisSet, z.attr2)
            } -> {
                // Clothing variants cannot use a shopping axis in attr1 or attr2.
                error = "clothing_variant_weight_unsupported"
            }
            else -> {
                // busy is raised before launch so the sheet shows saving while the requests run,
                // and the old error is cleared.
                busy = true; error = null
                scope.launch {
                    // For clothing with sizes, the price sent is the lowest variant price that
                    // parses, falling back to the flat price. For example, "12", "9.5" and "" give
                    // 9.5. The name falls back to English only when the "az" title is empty, which
                    // the checks allow only for restaurant items.
                    val input = MenuInput(
                        name = titleAz.ifEmpty { titleEn },
                        nameRu = titleRu.ifEmpty { null },
                        description = compAz.ifEmpty { null },
                        price = if (clothing && hasSizes)
                            draft.sizes.mapNotNull { it.price.trim().toDoubleOrNull() }.minOrNull()
                                ?: draft.price.trim().toDoublePrice()
                        else draft.price.trim().toDoublePrice(),
                        categoryId = draft.categoryId.ifEmpty { null },
                        servings = if (draft.isKitchen) draft.server.toIntOrNull() else null,
                        department = draft.department.ifEmpty { null },
                        weight = weight.ifEmpty { null },
                    )
                    // The age checkbox maps to a fixed limit of 18; unchecked sends null.
                    val ageRestrict = if (draft.ageRestrict) 18 else null
                    // The reason is taken from the "az" text only, and a blank reason becomes
                    // null.
                    val restrictReason = (draft.ageReason["az"]?.trim() ?: "").takeIf { it.isNotEmpty() }
                    val hidden = if (shop && !draft.isGoods) draft.hideOnline else null
                    val kitchen = if (shop && !draft.isGoods) draft.isKitchen else null
                    val half = if (shop || !draft.halfPortion) null else true
                    val hiddenVal = hidden ?: if (shop && !draft.isGoods) draft.curator else null
                    val shopUnit: String? = when {
                        !shop || draft.isGoods -> null
                        clothing -> "adet"
                        else -> null
                    }
                    // Keys match ignoring case, so a custom spec named "Material" also suppresses
                    // the material attribute.
                    fun hasField(key: String) = shopCustomSpecs(draft.specs).any { it.key.equals(key, ignoreCase = true) }
                    // Restaurant and goods items send no shop attributes. sizeAxis is sent only
                    // when the axis set accepts it; otherwise it is null.
                    val shopAttrs: Map<String, String?>? = when {
                        !shop || draft.isGoods -> null
                        clothing -> mapOf(
                            "size" to draft.size.trim().takeIf { it.isNotEmpty() },
                            "fit" to draft.fit.trim().takeIf { it.isNotEmpty() },
                            "gender_target" to draft.genderTarget.trim().takeIf { it.isNotEmpty() },
                            // Values already entered as custom spec fields are not sent twice.
                            "material" to draft.material.trim().takeIf { it.isNotEmpty() && !hasField("material") },
                            "sub_type" to draft.subType.trim().takeIf { it.isNotEmpty() && !hasField("sub_type") },
                            "season" to draft.season.trim().takeIf { it.isNotEmpty() && !hasField("season") },
                            "sizeAxis" to draft.sizeAxis.takeIf { draft.axisSet.isAxis(it) },
                        )
                        else -> mapOf(
                            "material" to draft.material.trim().takeIf { it.isNotEmpty() },
                            "brand" to draft.brandName.trim().takeIf { it.isNotEmpty() },
                            "unit" to shopUnit,
                            "sizeAxis" to draft.sizeAxis.takeIf { draft.axisSet.isAxis(it) },
                            "axisSet" to (draft.axisSet.isAxis(draft.sizeAxis).takeIf { it }?.let { draft.axisSet.replace(",", ".") }),
                        )
                    }
                    // Custom specs are sent for shop items only.
                    val specsPayload = if (shop) shopCustomSpecsPayload(shopCustomSpecs(draft.specs)) else null
                    // Restaurant and shop items send different media fields. Any field a branch
                    // does not name is left to MenuMediaPatch's defaults.
                    val shopPatch: MenuMediaPatch? =
                        if (!shop) MenuMediaPatch(ageRestrict = ageRestrict, ageRestrictReason = restrictReason,
                            hideOnline = hidden, kitchen = kitchen, halfPortionEnabled = half)
                        else MenuMediaPatch(
                            pickup = draft.pricePickup.trim().toDoublePrice(),
                            delivery = draft.priceDelivery.trim().toDoublePrice(),
                            prepareMinutes = draft.cookMin.trim().takeIf { it.isNotEmpty() }?.toIntOrNull(),
                            hideOnline = hiddenVal,
                            shopAttrs = shopAttrs,
                            specs = specsPayload,
                        )
                    // Section and color apply only to shop items that are not goods; an empty
                    // color is sent as null.
                    val itemInput =
                        if (shop && !draft.isGoods) input.copy(section = draft.section, color = draft.color.ifEmpty { null })
                        else input
                    // Blank optional fields are sent as null.
                    fun variant(z: SizeDraft, id: Int?) = MenuSizeInput(
                        id = id, size = z.size.trim(), price = z.price.trim().replace(",", ".").toDoubleOrNull(),
                        costPrice = z.costPrice.trim().replace(",", ".").toDoubleOrNull(),
                        sku = z.sku.trim().ifEmpty { null }, barcode = z.barcode.trim().ifEmpty { null },
                        openPrice = z.openPrice.trim().ifEmpty { null },
                        unit = z.unit, multiplier = z.multiplier.trim().take(16),
                            attr1 = z.attr1.trim(), attr2 = z.attr2.trim(),
                            attr3 = z.attr3.trim(), attr4 = z.attr4.trim(),
                            material = z.material.trim(), gender = z.genderTarget.trim(),
                            stock = z.stock.trim().replace(",", ".").toDoubleOrNull(),
                            lowStock = z.lowStock.trim().replace(",", ".").toDoubleOrNull(),
                            sizeAxis = z.sizeAxis, sizeCode = z.sizeCode,
                            vatPct = z.vatPct.trim().replace(",", ".").toDoubleOrNull(),
                        )
                    // Only changed rows are sent; unchanged rows are skipped. Rows without an id
                    // are new, and rows with one are server rows to patch.
                    val newRows = draft.sizes.filter { it.changed && !it.deleted && it.id == null }
                    val editRows = draft.sizes.filter { it.changed && !it.deleted && it.id != null }
                    val keptIds = newRows.mapNotNull { it.id }.toSet() + editRows.mapNotNull { it.id }.toSet()
                    val sizeRows =
                        if (!shop) null
                        else newRows.map { variant(it, null) }
                    // Steps run in order: save the item, patch edited sizes, delete removed sizes,
                    // then patch media. The first failure skips every later step and ends in the
                    // error banner, while earlier steps stay applied. The photo is uploaded only
                    // after all of them succeed, and an upload failure shows a toast without
                    // failing the save.
                    val saved =
                        (if (isEdit) {
                            // Patching yields no id, so the draft's id is carried on and both
                            // branches give the same Result holding the item id.
                            runCatching { AdminApi.patchMenuItem(draft.id!!, itemInput) }.map { draft.id }
                        } else {
                            AdminApi.createMenuItem(itemInput)
                        }).mapCatching { id ->
                            editRows.forEach {
                                // The size id goes in the path, so it is cleared from the body.
                                AdminApi.patchMenuSize(id, it.id!!, variant(it, it.id).copy(id = null))
                            }
                            // Only rows already stored on the server are deleted. A row added and
                            // deleted before saving sends nothing.
                            draft.sizes.filter { it.changed && it.deleted && it.id != null }
                                .forEach { AdminApi.deleteMenuSize(id, it.id!!) }
                            id to keptIds
                        }.mapCatching { (id, kept) ->
                            shopPatch?.let { AdminApi.patchItemMedia(id, it) }
                            id to kept
                        }.onSuccess { (id, kept) ->
                            photo?.let { b ->
                                runCatching { AdminApi.uploadMenuImage(id, b) }
                                    .onSuccess { Toast.show(tr("mac_menua_photo_attached")) }
                                    .onFailure { Toast.show(wd(it, tr("mac_menua_photo_failed"))) }
                            }
                            // Each value that is set reports its name through onCreated, so both
                            // calls can fire.
                            draft.pendingName?.let { onCreated(it) }
                            draft.prePick?.let { onCreated(it.name) }
                            // This runs after the photo upload attempt finishes, so the sheet
                            // closes only once the upload has succeeded or failed.
                            onClose(true)
                        }
                    // busy is reset on both outcomes; on success the sheet has already been asked
                    // to close.
                    busy = false
                    saved.onFailure { error = wd(it, "save_failed") }
                }
            }
        }
    }

    DSheet(
        title = title,
        onClose = { onClose(false) },
        onSave = ::save,
        saveLabel = if (isEdit) wt("menu_save_btn") else wt("menu_add_btn"),
        maxWidth = 880.dp,
        saving = busy,
        error = error,
    ) {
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
            // Choosing the empty first option stores "", which save sends as a null category.
            MSearchPicker(
                options = catOptions,
                value = draft.categoryId,
                modifier = Modifier.weight(1f),
                placeholder = wt("category_select_label"),
            ) { draft.categoryId = it }
            // Portion weight is shown for restaurant items only.
            if (!shop) {
                DField(label = wt("menu_weight_label"), value = draft.weight, onChange = { draft.weight = it }, modifier = Modifier.width(120.dp))
            }
            DField(
                label = wtCur("menu_price_label"),
                value = draft.price,
                onChange = { draft.price = it },
                // The flat price is read-only while the item has sizes.
                modifier = Modifier.width(130.dp),
                enabled = !hasSizes,
            )
            DField(label = wtCur("menu_cost_price_label"), value = draft.costPrice, onChange = { draft.costPrice = it }, modifier = Modifier.width(150.dp))
        }

        if (shop) {
            ShopItemFields(draft, levels, clothing)
        } else {
            // ── Restaurant: department, barcode and prep time ──
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                MGroupPicker(draft.department, { draft.department = it }, Modifier.weight(1f))
                DField(label = wt("menu_barcode_label"), value = draft.barcode, onChange = { draft.barcode = it }, modifier = Modifier.weight(1f), placeholder = wt("menu_barcode_placeholder"))
                // Approximate kitchen prep time in minutes; optional.
                DField(label = wt("cook_min_label"), value = draft.cookMin, onChange = { draft.cookMin = it }, modifier = Modifier.width(200.dp), placeholder = wt("cook_min_ph"))
            }
            // ── Pickup and delivery prices ──
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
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
            // Sizes stay listed while the item is sold by weight, but they are ignored for pricing
            // because hasSizes is then false.
            if (draft.soldByWeight && draft.sizes.isNotEmpty()) {
                DNotice(wt("menu_by_weight_label"), false)
            }
            draft.sizes.forEach { z -> SizeRow(z, ings) { draft.sizes.remove(z) } }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                DButton(text = wt("size_add"), leading = Icons.Outlined.Add) {
                    // The first size takes the item's price when one is set.
                    draft.sizes.add(SizeDraft().also {
                        // The check runs inside also, before add, so isEmpty sees the list without
                        // the new row. Only the very first size copies the price.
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
            DPicker(
                wt("vat_label"),
                MInfo.vatOptions(draft.vat),
                draft.vat,
                { draft.vat = it },
                Modifier.weight(1f),
            )
            // Complimentary applies to restaurant items only.
            if (!shop) {
                DPicker(wt("menu_complimentary_label"), listOf(true to wt("menu_complimentary_yes"), false to wt("menu_complimentary_no")), draft.complimentary, { draft.complimentary = it }, Modifier.weight(1f))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            if (!clothing) {
                // The same soldByWeight flag is labeled as fractional sale for shops and as
                // by-weight sale for restaurants.
                DCheck(if (shop) tr("desk_shop_fractional") else wt("menu_by_weight_label"), draft.soldByWeight, { draft.soldByWeight = it })
            }
            DCheck(wt("menu_goods_label"), draft.isGoods, { draft.isGoods = it })
            // Kitchen flag for restaurant items only.
            if (!shop) {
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
                // The state is read into a local so the null check covers the Image call.
                val p = photoPreview
                if (p != null) {
                    Image(
                        p,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Without a new crop, the item's current image is shown.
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
                        openFileDialog(
                            tr("mac_menua_choose_photo"),
                            listOf("jpg", "jpeg", "png", "webp", "gif", "bmp"),
                        )?.let { f ->
                            val b = runCatching { f.readBytes() }.getOrNull()
                            // The crop dialog opens only for bytes that both read and decode. A
                            // read failure and a decode failure give the same toast.
                            if (b != null && MImages.decode(b, maxDim = 64) != null) cropSource = b
                            else Toast.show(wt("io_read_failed"))
                        }
                    }
                    // Cancel drops only the new crop; the item's current image is left untouched.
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

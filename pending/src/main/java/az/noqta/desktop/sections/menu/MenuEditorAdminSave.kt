/*
 * Checks a menu item draft and, when every check passes, saves it to AdminApi in several requests.
 * save trims the titles and description, normalises the weight, and then walks one when chain. The
 * first failing check writes a message key to error and sends nothing. Otherwise busy is raised,
 * and a coroutine on scope builds the item input, the media patch and the size variants. It then
 * chains the item save, size patches, size deletes and media patch as one Result. Success uploads
 * the photo, reports names and closes the sheet, while failure writes error.
 */
package az.noqta.desktop.sections.menu

// The item save of MenuEditorSheet written against a shop-variant draft (sizes with ids, axes,
// attributes, stock; the draft's age limit, axis set, custom specs, pending name) that the draft
// and its form do not have; it sends no restaurant sizes. AdminApi and its inputs (MenuInput,
// MenuSizeInput, MenuMediaPatch) stand in AdminApi.kt. The sheet saves through saveMenu
// (MenuEditorKt.kt: panel/menu-create / menu-update with the draft's fields, then the photo
// through AdminApi.uploadMenuImage) instead.

    fun save() {
        // A missing language counts as empty, and surrounding spaces are removed before the
        // checks.
        val titleAz = draft.titles["az"]?.trim().orEmpty()
        // The English title is used only as the name fallback for restaurant items.
        val titleEn = draft.titles["en"]?.trim().orEmpty()
        // An empty Russian title is sent as null rather than as an empty string.
        val titleRu = draft.titles["ru"]?.trim().orEmpty()
        // Only the "az" description is sent, and the other languages in comps are not part of this
        // save.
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
                // A filled size always passes this check, whatever the attributes hold. For
                // example, size "" with neither attr1 nor attr2 a shopping axis fails it.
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
                // any stops at the first repeated key. For example, two rows that both have size
                // "M", colour "red", the other four fields equal and barcode " 123 " build the
                // same key ending in "#123". The second add then returns false.
                draft.sizes.any { z ->
                    val key = if (z.barcode.isBlank()) null
                    else listOf(z.size, z.color, z.print, z.openPrice,
                        z.material, z.genderTarget).joinToString("|") + "#" + z.barcode.trim()
                    // add returns false for a key already in the set, which flags the duplicate.
                    key != null && !seen.add(key)
                }
            } -> {
                // Only the barcode is trimmed before it goes into the key, and the other fields
                // enter untrimmed. So sizes "M" and "M " make different keys.
                error = "shop_variant_barcode_dup"; return
            }
            (shop && !clothing && (draft.weight.trim().isNotEmpty() || draft.price.trim().isEmpty()) && draft.sizes.any { z ->
                MInfo.isShoppingAxis(draft.axisSet, z.attr1) || MInfo.isShoppingAxis(draft.axisSet, z.attr2)
            }) -> {
                // This branch is entered when some row uses a shopping axis and either the weight
                // is filled or the price is empty. The weight test comes first, so weight "2" with
                // an empty price reports the weight message, not the missing base price.
                if (draft.weight.trim().isNotEmpty()) { error = "shop_variant_weight_requires_base"; return }
                // This line is reached only when the weight is empty, so here the empty price
                // alone triggers the message.
                if (draft.price.trim().isEmpty()) { error = "shop_variant_base_required"; return }
            }
            (shop && !clothing && draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr1) } && weight.toDoubleOrNull()?.let { it > 0 } != true) -> {
                // The test passes only when the normalised weight parses to a number above zero.
                // Empty or unparsable text makes the let yield null, null is not true, and the
                // error is set.
                error = "shop_weight_base_required"; return
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) &&
                draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr2) }) -> {
                // A shopping axis may sit on the item's size axis or on a variant's attr2, but not
                // on both at once.
                error = "shop_weight_dual_shopping"; return
            }
            (shop && !clothing && draft.sizes.any { MInfo.isShoppingAxis(draft.axisSet, it.attr1) } && draft.costPrice.trim().toDoubleOrNull() == null) -> {
                // The cost price is parsed as typed, without the comma swap used for weight, so
                // "2,5" does not count as a number here.
                error = "shop_weight_base_cost_required"
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) && weight.toDoubleOrNull() == null) -> {
                // This check uses the normalised weight, so "1,5" parses and passes.
                error = "shop_weight_base_value_required"
            }
            (shop && !clothing && MInfo.isShoppingAxis(draft.axisSet, draft.sizeAxis) && draft.costPrice.trim().toDoubleOrNull() == null) -> {
                // This is reached only when the size axis is a shopping axis and the weight
                // parsed. It reports the same key as the attr1 cost check.
                error = "shop_weight_base_cost_required"
            }
            (shop && clothing) && draft.sizes.isEmpty() -> {
                // A clothing card needs at least one variant. Each variant needs its own axis and
                // barcode, and the card needs its own barcode too.
                error = "clothing_card_empty"
            }
            (shop && clothing) && draft.sizes.any { it.sizeAxis.isBlank() } -> {
                // Each variant's own sizeAxis must be non-blank, and a value of only spaces counts
                // as blank.
                error = "clothing_variant_axis_missing"
            }
            (shop && clothing) && draft.barcode.trim().isEmpty() -> {
                // The card barcode is checked before the variant barcodes, so a card missing both
                // reports the card barcode.
                error = "clothing_barcode_required"
            }
            (shop && clothing) && draft.sizes.any { it.barcode.isBlank() } -> {
                // isBlank treats a barcode made only of spaces as missing.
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
                // save returns as soon as the coroutine is launched. All requests, and the final
                // busy and error updates, run inside it.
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
                    // hidden and kitchen carry the draft's values for restaurant items and for
                    // shop items that are not goods, and both are null for shop goods.
                    val hidden = if (!shop || !draft.isGoods) draft.hideOnline else null
                    val kitchen = if (!shop || !draft.isGoods) draft.isKitchen else null
                    // half is never false. It is true only for a restaurant item with halfPortion
                    // set and null in every other case, so an unchecked box sends null.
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
                        // In both shop branches takeIf turns a blank value into null, so the map
                        // always holds every key, some of them with null values.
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
                            ageRestrict = ageRestrict, ageRestrictReason = restrictReason,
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
                    // A row whose changed flag is false is left out of both lists and out of the
                    // deletes, even when it has an id.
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
                            // The Result of createMenuItem is chained directly. A failed create
                            // therefore skips the size, media and photo steps, just as a failed
                            // patch does.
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
                            // An exception from any size patch or delete is caught by mapCatching
                            // and turns the whole Result into a failure. Sizes patched or deleted
                            // before it stay changed.
                            id to keptIds
                        }.mapCatching { (id, kept) ->
                            shopPatch?.let { AdminApi.patchItemMedia(id, it) }
                            // shopPatch is built in both branches above, so the media patch is
                            // sent for every kind of item.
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
                            // prePick reports its name in addition to pendingName, so onCreated
                            // can run twice in one save.
                            draft.prePick?.let { onCreated(it.name) }
                            // This runs after the photo upload attempt finishes, so the sheet
                            // closes only once the upload has succeeded or failed.
                            onClose(true)
                        }
                    // busy is reset on both outcomes; on success the sheet has already been asked
                    // to close.
                    busy = false
                    // error is set only after busy is cleared, and only when a step from the item
                    // save through the media patch failed. A failed photo upload never reaches
                    // here.
                    saved.onFailure { error = wd(it, "save_failed") }
                }
            }
        }
    }

/*
 * Validates a combo form held in Compose state and sends it as a multipart request that creates a
 * new combo or updates the given one. A banquet combo sends fixed item ids, or an all-items flag,
 * with an empty slot list. A regular combo serializes its slots to JSON and also sends any fixed
 * items. The busy flag is set before the request and cleared when it returns; success shows a
 * toast and calls onSaved, failure puts the server message into the error state.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── Save combo ───────────────────────────────────────────────────────────────

internal fun comboSave(
    menu: List<MItem>,
    c: Combo?,
    branchId: Int,
    scope: CoroutineScope,
    slots: SnapshotStateList<ComboSlot>,
    errorState: MutableState<String?>,
    azState: MutableState<String>,
    enState: MutableState<String>,
    ruState: MutableState<String>,
    banquetState: MutableState<Boolean>,
    fixedState: MutableState<Set<Int>>,
    allItemsState: MutableState<Boolean>,
    priceState: MutableState<String>,
    busyState: MutableState<Boolean>,
    onSaved: () -> Unit,
    // image bytes; null sends no image part
    photoState: MutableState<ByteArray?>,
) {
    setComboError(errorState, null)
    val names = listOf(comboAz(azState), comboEn(enState), comboRu(ruState))
    // At least one of the three language titles must be non-blank, so a form with only the Russian
    // title filled still passes.
    if (names.all { it.isBlank() }) { setComboError(errorState, wt("menu_need_language_name")); return }

    // ── Banquet bundle — fixed items (or “bütün menyu”) + a sale price, sent with empty slots ──
    if (comboBanquet(banquetState)) {
        // The ids are taken in menu order, and menu ids that are not numeric are skipped.
        val chosen = menu.mapNotNull { it.id.toIntOrNull() }.filter { it in comboFixed(fixedState) }
        val all = comboAllItems(allItemsState)
        // The all-items flag lets a banquet save with no chosen items.
        if (!all && chosen.isEmpty()) { setComboError(errorState, wt("banquet_combo_need_items")); return }
        val f = mutableListOf(
            "title_az" to comboAz(azState), "title_en" to comboEn(enState), "title_ru" to comboRu(ruState),
            "price" to mDot(comboPrice(priceState)),
            "kind" to "banquet", "slots" to "[]",
        )
        // The key item_ids[] is repeated once for each chosen id, and all_items replaces the list
        // entirely.
        if (all) f.add("all_items" to "1") else chosen.forEach { f.add("item_ids[]" to it.toString()) }
        // A non-null combo selects the update endpoint and sends its id, while a new combo is tied
        // to the branch instead.
        if (c != null) f.add("id" to c.id.toString()) else f.add("branch_id" to branchId.toString())
        setComboBusy(busyState, true)
        scope.launch {
            val path = if (c != null) "panel/combo-update" else "panel/combo-create"
            val pb = comboPhoto(photoState)
            val part = if (pb != null) MNet.FilePart("image", "combo.jpg", "image/jpeg", pb) else null
            val res = MNet.multipart(path, f, part)
            setComboBusy(busyState, false)
            if (res.ok) { Toast.show(wt(if (c != null) "combo_updated" else "combo_added")); onSaved() }
            else setComboError(errorState, res.message)
        }
        // Returning here keeps the slot-based fields from also being built and sent.
        return
    }

    // Slots without any chosen item are left out.
    val builtSlots = slots.mapNotNull { s ->
        val opts = s.options.filter { it.itemId > 0 }
            .map { linkedMapOf<String, Any?>("id" to it.itemId, "extra" to (mNum(it.extra) ?: 0.0)) }
        // Options with itemId 0 or below are dropped, and an extra that mNum cannot parse is sent
        // as 0.0; a slot with itemIds 0 and 5 keeps only 5.
        if (opts.isEmpty()) null
        else linkedMapOf<String, Any?>(
            "name_az" to s.az.trim(), "name_en" to s.en.trim(), "name_ru" to s.ru.trim(),
            "options" to opts,
        )
    }

    val fields = mutableListOf(
        "title_az" to comboAz(azState),
        "title_en" to comboEn(enState),
        "title_ru" to comboRu(ruState),
        "price" to mDot(comboPrice(priceState)),
        "slots" to mJson(builtSlots),
    )
    // Fixed items go out in menu order, and menu entries with non-numeric ids are skipped.
    menu.forEach { mi ->
        val id = mi.id.toIntOrNull() ?: return@forEach
        if (id in comboFixed(fixedState)) fields.add("item_ids[]" to id.toString())
    }
    if (c != null) fields.add("id" to c.id.toString()) else fields.add("branch_id" to branchId.toString())

    setComboBusy(busyState, true)
    scope.launch {
        val path = if (c != null) "panel/combo-update" else "panel/combo-create"
        val pb = comboPhoto(photoState)
        val part = if (pb != null) MNet.FilePart("image", "combo.jpg", "image/jpeg", pb) else null
        val res = MNet.multipart(path, fields, part)
        setComboBusy(busyState, false)
        if (res.ok) {
            Toast.show(wt(if (c != null) "combo_updated" else "combo_added"))
            onSaved()
        } else setComboError(errorState, res.message)
    }
}

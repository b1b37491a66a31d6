/*
 * Shows a branch's combos as a page with search, export, add, edit and delete, and provides the
 * sheet that builds or edits one combo. MenuComboScreen keeps the screen state (a reload counter,
 * the loadable combo list, the branch menu, the search text and which combo is being added, edited
 * or deleted) and hands it to the body, the sheet and the confirm dialog. ComboSheet seeds its
 * form state once from the combo it receives, lets the user choose classic or banquet, fixed
 * items, slots with options, a price and a photo, and passes every state holder to comboSave. A
 * successful save closes the sheet and bumps the counter, and that bump makes the load effect run
 * again.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.money
import az.noqta.desktop.ui.kit.openFileDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun MenuComboScreen(ctx: Ctx) {
    rememberMInfo()
    // A branch id of zero or less means no branch: the load is skipped, the add button is disabled
    // and the body shows MNoBranch instead of the list.
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // The counter's value is only a reload signal. reload() raises it, for example from 3 to 4,
    // and because the load effect is keyed on it, the running load is cancelled and a new one
    // starts.
    val tick = remember { mutableStateOf(0) }
    fun reload() { tick.value = tick.value + 1 }
    // Starts as Loading. Only the load closure receives this holder and the menu holder.
    val state = remember { mutableStateOf<Loadable<List<Combo>>>(Loadable.Loading) }
    // Feeds the sheet, which uses it for the fixed-item chips and for each slot option's item
    // picker.
    val menu = remember { mutableStateOf<List<MItem>>(emptyList()) }
    // Loads the branch menu and its combos; a change of tick forces a reload.
    LaunchedEffect(bid, tick.value) {
        // With no branch the effect ends without touching state, so the list keeps whatever value
        // it already had.
        if (bid <= 0) return@LaunchedEffect
        // coroutineScope runs the load inside the effect's coroutine, so a change of bid or tick
        // cancels it together with the effect.
        coroutineScope(MenuComboMenuComboScreenClosure1x1x1(bid, menu, state))
    }
    val search = remember { mutableStateOf("") }
    // The sheet is open in edit mode while this is non-null and in add mode while adding is true.
    // askDelete holds the combo waiting for the user to confirm its deletion.
    val editing = remember { mutableStateOf<Combo?>(null) }
    val adding = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf<Combo?>(null) }
    DPage(
        wt("branch_combo_btn"), wt("combo_lead"),
        {
            DSearch(search.value, { search.value = it })
            // The export takes only rows that are already loaded. While the list is loading or has
            // failed, loaded is null and the export gets no rows. Each row's cells follow the
            // header order: title, contents summary, formatted price.
            DExportButton(
                "lumo-combo",
                listOf(wt("bl_title"), tr("mac_menu2_col_contents"), wt("combo_price_label")),
                { (state.value.loaded ?: emptyList()).map { c -> listOf(c.title, c.summary, money(c.price)) } },
            )
            // The click only sets adding. The sheet itself opens further down, once that flag is
            // seen on the next composition.
            DButton(wt("combo_add_btn"), Icons.Outlined.Add, BtnKind.Primary, bid > 0) { adding.value = true }
        },
    ) {
        // Returning from the DPage content lambda leaves the header actions in place but shows no
        // list.
        if (bid <= 0) {
            MNoBranch()
            return@DPage
        }
        // The body closure gets the search text and the editing and delete holders, so rows can
        // open the sheet or the delete prompt by setting those holders.
        MBody { MenuComboMenuComboScreenClosure3x1(state, tick, search, editing, askDelete)(this) }
    }
    // Both callbacks clear both flags, which removes the sheet from composition and discards its
    // remembered form state. Only the save callback also calls reload, so cancelling never
    // re-fetches the list.
    if (adding.value || editing.value != null) {
        ComboSheet(
            editing.value, bid, menu.value,
            { adding.value = false; editing.value = null },
            { adding.value = false; editing.value = null; reload() },
        )
    }
    // Cancelling the dialog only clears askDelete, so nothing is deleted.
    askDelete.value?.let { c ->
        DConfirm(wt("combo_delete_confirm"), c.title, wt("combo_delete_btn"), true, { askDelete.value = null }, {
            // The dialog closes at once, before the delete finishes; the list reloads after a
            // successful delete.
            onDeleteConfirmed(scope, askDelete, c, tick)
        })
    }
}

/** Add/edit sheet for a combo. */
@Composable
internal fun ComboSheet(
    c: Combo?,
    branchId: Int,
    menu: List<MItem>,
    onCancel: () -> Unit,
    onSaved: () -> Unit,
) {
    // The scope belongs to the sheet, and comboSave gets it. Work it launches is tied to the
    // sheet's time in composition.
    val scope = rememberCoroutineScope()

    // remember has no keys here, so the fields read c only on the sheet's first composition. Later
    // changes to c do not reach them while the sheet stays shown.
    val azState = remember { mutableStateOf(c?.az ?: "") }
    val enState = remember { mutableStateOf(c?.en ?: "") }
    val ruState = remember { mutableStateOf(c?.ru ?: "") }

    // A banquet without a price starts with an empty field instead of a zero.
    val priceState = remember {
        // A new combo gives "". An existing banquet with price 0 also gives "". An existing
        // classic combo with price 0 gives mq(0).
        mutableStateOf(
            c?.let { if (it.banquet && it.price <= 0) "" else mq(it.price) } ?: ""
        )
    }

    // Parses the comma-separated id string. For example "3, 7,x,,7" becomes {3, 7]: entries are
    // trimmed, entries that are not numbers are dropped and duplicates merge. A null combo or null
    // itemIds gives an empty set.
    val fixedState = remember {
        mutableStateOf(
            c?.itemIds?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.toSet() ?: emptySet()
        )
    }

    val banquetState = remember { mutableStateOf(c?.banquet ?: false) }
    val allItemsState = remember { mutableStateOf(c?.allItems ?: false) }

    // A snapshot list, so adding or removing a slot recomposes the sheet. Each existing slot is
    // rebuilt with its three names and its options. An option whose extra is exactly 0.0 gets an
    // empty text field rather than a formatted zero.
    val slots = remember {
        mutableStateListOf<ComboSlot>().apply {
            c?.slots?.forEach { slot ->
                add(
                    ComboSlot(
                        slot.s("name_az"),
                        slot.s("name_en"),
                        slot.s("name_ru"),
                        slot.os("options").map {
                            ComboOpt(
                                it.i("id"),
                                if (it.d("extra") == 0.0) "" else mq(it.d("extra"))
                            )
                        }
                    )
                )
            }
        }
    }

    // Holds the JPEG bytes of a newly picked photo and stays null until one is picked. The preview
    // bitmap is kept in its own holder, used only for display.
    val photoState = remember { mutableStateOf<ByteArray?>(null) }
    val photoPreviewState = remember { mutableStateOf<ImageBitmap?>(null) }
    val itemSearchState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    // DSheet shows this message. Switching the kind or the all-items box sets it back to null.
    val errorState = remember { mutableStateOf<String?>(null) }

    val title = if (c == null) wt("branch_combo_btn") else wt("combo_edit_btn")
    // Keyed only on the inputs that are not remembered holders. Every state holder is a stable
    // object from remember, so the lambda always reaches the latest values through them.
    val onSave = remember(menu, c, branchId, scope, onSaved) {
        {
            comboSave(
                menu,
                c,
                branchId,
                scope,
                slots,
                errorState,
                azState,
                enState,
                ruState,
                banquetState,
                fixedState,
                allItemsState,
                priceState,
                busyState,
                onSaved,
                photoState
            )
        }
    }

    val saveLabel = if (c == null) wt("combo_add_btn") else wt("combo_save_btn")

    // busy and error come straight from the holders that comboSave updates, so the sheet shows
    // saving progress and failures without any other wiring.
    DSheet(
        title = title,
        onCancel = onCancel,
        onSave = onSave,
        saveLabel = saveLabel,
        width = 860.dp,
        busy = busyState.value,
        error = errorState.value
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            DField(
                label = wt("combo_name_az"),
                value = azState.value,
                onChange = { azState.value = it },
                modifier = Modifier.weight(1f)
            )

            DField(
                label = wt("combo_name_en"),
                value = enState.value,
                onChange = { enState.value = it },
                modifier = Modifier.weight(1f)
            )

            DField(
                label = wt("combo_name_ru"),
                value = ruState.value,
                onChange = { ruState.value = it },
                modifier = Modifier.weight(1f)
            )
        }

        MHint(wt("combo_lang_hint"))
        HorizontalDivider(color = NQ.border)
        MLabel(wt("combo_kind_label"))

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The two radios are driven by one Boolean, so exactly one is always selected.
            MRadio(wt("combo_kind_classic"), !banquetState.value) {
                banquetState.value = false
                errorState.value = null
            }

            MRadio(wt("combo_kind_banquet"), banquetState.value) {
                banquetState.value = true
                errorState.value = null
            }
        }

        HorizontalDivider(color = NQ.border)

        // The box appears only for banquets. Switching back to classic hides it but keeps its
        // value, and comboSave still receives that value.
        if (banquetState.value) {
            DCheck(
                label = wt("banquet_all_items"),
                checked = allItemsState.value,
                onChange = {
                    allItemsState.value = it
                    errorState.value = null
                }
            )
        }

        // A banquet over the whole menu has no item picker.
        if (!banquetState.value || !allItemsState.value) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MLabel(if (banquetState.value) wt("banquet_items_label") else wt("combo_items_label"))
                Spacer(Modifier.weight(1f))

                DSearch(
                    value = itemSearchState.value,
                    onChange = { itemSearchState.value = it },
                    w = 220.dp
                )
            }
        }

        when {
            // A banquet covering the whole menu needs no item chips.
            banquetState.value && allItemsState.value -> Unit

            menu.isEmpty() -> MHint(wt("menu_none_yet"))

            else -> {
                // The search is case-insensitive and matches a substring of any of the three
                // titles. Surrounding spaces in the search text are ignored.
                val q = itemSearchState.value.trim().lowercase()
                val fixed = fixedState.value

                // Banquets offer weight-priced items only when they are already fixed.
                val pool = if (banquetState.value) {
                    // Menu ids are strings, and any id that is not a number counts as 0. A
                    // weight-priced item with id "12" appears in a banquet only when 12 is in the
                    // fixed set.
                    menu.filter { !it.soldByWeight || (it.id.toIntOrNull() ?: 0) in fixed }
                } else {
                    menu
                }

                // Fixed items stay visible whatever the search text.
                val shown = if (q.isEmpty()) {
                    pool
                } else {
                    pool.filter { m ->
                        val isFixed = (m.id.toIntOrNull() ?: 0) in fixed
                        val textMatch = listOf(m.titleAz, m.titleEn, m.titleRu)
                            .any { it.lowercase().contains(q) }

                        isFixed || textMatch
                    }
                }

                // The chip closure gets fixedState itself, not a copy, so tapping a chip can
                // change which items are fixed.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = { MenuComboComboSheetClosure2x5(shown, fixedState)(this) }
                )
            }
        }

        HorizontalDivider(color = NQ.border)

        // Slots are edited only for classic combos. The slot list is not cleared on switching to
        // banquet, so the slots reappear on switching back.
        if (!banquetState.value) {
            MLabel(wt("combo_slots_label"))
            MHint(wt("combo_slots_hint"))

            // Menu options (id → title) for each option's item picker.
            val menuOpts = listOf(0 to "—") + menu.map { (it.id.toIntOrNull() ?: 0) to it.title }

            // Slots and options are removed only from click handlers, never while this loop runs.
            // Each removal triggers recomposition and a fresh pass over the list.
            for (s in slots) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(NQ.grayLight)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        DInput(
                            s.az,
                            { s.az = it },
                            modifier = Modifier.weight(1f),
                            placeholder = "${wt("combo_slot_name")} AZ"
                        )

                        DInput(
                            s.en,
                            { s.en = it },
                            modifier = Modifier.weight(1f),
                            placeholder = "${wt("combo_slot_name")} EN"
                        )

                        DInput(
                            s.ru,
                            { s.ru = it },
                            modifier = Modifier.weight(1f),
                            placeholder = "${wt("combo_slot_name")} RU"
                        )
                    }

                    // A fresh ComboOpt() is added with its default values. Its item id and extra
                    // text are then edited in place through the option's own fields.
                    for (o in s.options) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            MSearchPicker(
                                options = menuOpts,
                                selected = o.itemId,
                                modifier = Modifier.weight(1f),
                                onChange = { value -> o.itemId = value }
                            )

                            // extra stays free text here. It is read again only when the sheet is
                            // saved.
                            DInput(
                                o.extra,
                                { o.extra = it },
                                placeholder = wt("combo_extra_ph"),
                                modifier = Modifier.width(140.dp)
                            )

                            MIconBox(Icons.Outlined.Close, NQ.red) { s.options.remove(o) }
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        DButton(wt("combo_opt_add"), Icons.Outlined.Add, onClick = { s.options.add(ComboOpt()) })

                        DButton(
                            wt("combo_slot_remove"),
                            Icons.Outlined.Delete,
                            onClick = { slots.remove(s) },
                            kind = BtnKind.Danger
                        )
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                DButton(wt("combo_slot_add"), Icons.Outlined.Add, onClick = { slots.add(ComboSlot()) })
            }

            HorizontalDivider(color = NQ.border)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The field keeps the user's raw text. A banquet gets a different label and a wider
            // field, 280 dp instead of 200 dp.
            DField(
                label = if (banquetState.value) wt("banquet_price_label") else wt("combo_price_label"),
                value = priceState.value,
                onChange = { priceState.value = it },
                modifier = Modifier.width(if (banquetState.value) 280.dp else 200.dp)
            )

            // ── Photo (optional): shows the newly picked image, else the existing one, and a
            // button that opens a file dialog; the picked JPEG bytes are handed to save. ──
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The label differs for a new combo and an existing one. The button below always
                // uses the plain photo label.
                Text(
                    text = if (c == null) wt("combo_photo_label") else wt("combo_new_photo_label"),
                    style = inter(12.sp, FontWeight.Medium, NQ.gray)
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val preview = photoPreviewState.value

                    // Until a file is picked, the current image of the combo (none for a new
                    // combo) is shown through MThumb.
                    if (preview != null) {
                        // A photo was just chosen — show it instead of the existing image.
                        Image(
                            preview,
                            null,
                            Modifier
                                .size(H)
                                .clip(RoundedCornerShape(7.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        MThumb(c?.image, H, cornerRadius = 7.dp)
                    }

                    DButton(wt("combo_photo_label"), Icons.Outlined.AddPhotoAlternate) {
                        // A cancelled dialog gives null and leaves the click handler without
                        // changing anything.
                        val file = openFileDialog(
                            title = wt("combo_photo_label"),
                            exts = listOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
                        ) ?: return@DButton

                        // runCatching turns any read error into null, so a failed read and a
                        // failed conversion reach the same toast.
                        val bytes = runCatching { file.readBytes() }.getOrNull()

                        // Re-encode the picked file as JPEG.
                        val jpg = bytes?.let { mJpeg(it) }

                        // On failure the earlier photo and preview are kept, so an earlier
                        // successful pick stays in effect.
                        if (jpg == null) {
                            Toast.show(wt("io_read_failed"))
                        } else {
                            photoState.value = jpg
                            // The preview is decoded from the same JPEG bytes that the save will
                            // upload, so the user sees what will be stored.
                            photoPreviewState.value = MImages.decode(jpg, 120)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One-line accessors for MutableState with no further logic. The internal ones can be reached from
 * other files in the module.
 */
private fun readTick(tick: MutableState<Int>): Int = tick.value
private fun writeTick(tick: MutableState<Int>, value: Int) { tick.value = value }

internal fun readState(state: MutableState<Loadable<List<Combo>>>): Loadable<List<Combo>> = state.value
internal fun writeState(state: MutableState<Loadable<List<Combo>>>, value: Loadable<List<Combo>>) { state.value = value }
private fun readMenu(menu: MutableState<List<MItem>>): List<MItem> = menu.value
internal fun readSearch(search: MutableState<String>): String = search.value
private fun writeSearch(search: MutableState<String>, value: String) { search.value = value }

private fun readEditing(editing: MutableState<Combo?>): Combo? = editing.value
internal fun writeEditing(editing: MutableState<Combo?>, value: Combo?) { editing.value = value }
private fun readAdding(adding: MutableState<Boolean>): Boolean = adding.value
private fun writeAdding(adding: MutableState<Boolean>, value: Boolean) { adding.value = value }
private fun readAskDelete(askDelete: MutableState<Combo?>): Combo? = askDelete.value
internal fun writeAskDelete(askDelete: MutableState<Combo?>, value: Combo?) { askDelete.value = value }

private fun writeAz(az: MutableState<String>, value: String) { az.value = value }
private fun writeEn(en: MutableState<String>, value: String) { en.value = value }
private fun writeRu(ru: MutableState<String>, value: String) { ru.value = value }
private fun readPrice(price: MutableState<String>): String = price.value
private fun writePrice(price: MutableState<String>, value: String) { price.value = value }
/**
 * A fixed-item change has to assign a whole new set. Compose notices a change only when the value
 * is assigned, and the Set type offers no way to change it in place.
 */
internal fun readFixed(fixed: MutableState<Set<Int>>): Set<Int> = fixed.value
internal fun writeFixed(fixed: MutableState<Set<Int>>, value: Set<Int>) { fixed.value = value }
private fun readBanquet(banquet: MutableState<Boolean>): Boolean = banquet.value
private fun writeBanquet(banquet: MutableState<Boolean>, value: Boolean) { banquet.value = value }
private fun readAllItems(allItems: MutableState<Boolean>): Boolean = allItems.value
private fun writeAllItems(allItems: MutableState<Boolean>, value: Boolean) { allItems.value = value }
private fun readPhoto(photo: MutableState<ByteArray?>): ByteArray? = photo.value
private fun writePhoto(photo: MutableState<ByteArray?>, value: ByteArray?) { photo.value = value }
private fun readPhotoPreview(photoPreview: MutableState<ImageBitmap?>): ImageBitmap? = photoPreview.value
private fun writePhotoPreview(photoPreview: MutableState<ImageBitmap?>, value: ImageBitmap?) { photoPreview.value = value }
private fun readItemSearch(itemSearch: MutableState<String>): String = itemSearch.value
private fun writeItemSearch(itemSearch: MutableState<String>, value: String) { itemSearch.value = value }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun readError(error: MutableState<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

// Closes the delete prompt and runs the deletion in the background.
private fun onDeleteConfirmed(scope: CoroutineScope, askDelete: MutableState<Combo?>, c: Combo, tick: MutableState<Int>) {
    // The prompt is cleared first, so the dialog leaves composition on the next frame even if the
    // deletion is still running.
    writeAskDelete(askDelete, null)
    // The combo is passed in directly because askDelete is already null at this point. The
    // coroutine runs in the screen's remembered scope, and the closure receives tick so the list
    // can reload after the deletion.
    scope.launch(block = MenuComboMenuComboScreenClosure6x2x1x1(c, tick))
}

// The save reads and sets the sheet's state through these names.
internal fun comboAz(s: MutableState<String>) = readAz(s)
internal fun comboEn(s: MutableState<String>) = readEn(s)
internal fun comboRu(s: MutableState<String>) = readRu(s)
internal fun comboPrice(s: MutableState<String>) = readPrice(s)
internal fun comboBanquet(s: MutableState<Boolean>) = readBanquet(s)
internal fun comboAllItems(s: MutableState<Boolean>) = readAllItems(s)
internal fun comboFixed(s: MutableState<Set<Int>>) = readFixed(s)
internal fun comboPhoto(s: MutableState<ByteArray?>) = readPhoto(s)
/**
 * comboSave controls the sheet's busy flag and error message through these two setters. Passing
 * null as the error removes the message from the sheet.
 */
internal fun setComboBusy(s: MutableState<Boolean>, v: Boolean) = writeBusy(s, v)
internal fun setComboError(s: MutableState<String?>, v: String?) = writeError(s, v)

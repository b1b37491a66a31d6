package az.noqta.desktop.sections.menu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.ImageBitmap
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readTick(tick: MutableState<Int>): Int = tick.value
private fun writeTick(tick: MutableState<Int>, value: Int) { tick.value = value }
/**
 * Bumps the counter by one so anything keyed on it reruns; the value only needs to differ from the
 * last one, e.g. 4 becomes 5.
 */
internal fun reload(tick: MutableState<Int>) = writeTick(tick, readTick(tick) + 1)

internal fun readState(state: MutableState<Loadable<List<Combo>>>): Loadable<List<Combo>> = state.value
internal fun writeState(state: MutableState<Loadable<List<Combo>>>, value: Loadable<List<Combo>>) { state.value = value }
private fun readMenu(menu: MutableState<List<MItem>>): List<MItem> = menu.value
internal fun writeMenu(menu: MutableState<List<MItem>>, value: List<MItem>) { menu.value = value }
internal fun readSearch(search: MutableState<String>): String = search.value
private fun writeSearch(search: MutableState<String>, value: String) { search.value = value }

private fun readEditing(editing: MutableState<Combo?>): Combo? = editing.value
internal fun writeEditing(editing: MutableState<Combo?>, value: Combo?) { editing.value = value }
private fun readAdding(adding: MutableState<Boolean>): Boolean = adding.value
private fun writeAdding(adding: MutableState<Boolean>, value: Boolean) { adding.value = value }
private fun readAskDelete(askDelete: MutableState<Combo?>): Combo? = askDelete.value
internal fun writeAskDelete(askDelete: MutableState<Combo?>, value: Combo?) { askDelete.value = value }

private fun readAz(az: MutableState<String>): String = az.value
private fun writeAz(az: MutableState<String>, value: String) { az.value = value }
private fun readEn(en: MutableState<String>): String = en.value
private fun writeEn(en: MutableState<String>, value: String) { en.value = value }
private fun readRu(ru: MutableState<String>): String = ru.value
private fun writeRu(ru: MutableState<String>, value: String) { ru.value = value }
private fun readPrice(price: MutableState<String>): String = price.value
private fun writePrice(price: MutableState<String>, value: String) { price.value = value }
/**
 * fixed is a set, so adding an Int that is already present leaves it unchanged.
 */
internal fun readFixed(fixed: MutableState<Set<Int>>): Set<Int> = fixed.value
internal fun writeFixed(fixed: MutableState<Set<Int>>, value: Set<Int>) { fixed.value = value }
private fun readBanquet(banquet: MutableState<Boolean>): Boolean = banquet.value
private fun writeBanquet(banquet: MutableState<Boolean>, value: Boolean) { banquet.value = value }
private fun readAllItems(allItems: MutableState<Boolean>): Boolean = allItems.value
private fun writeAllItems(allItems: MutableState<Boolean>, value: Boolean) { allItems.value = value }
/**
 * photo holds the raw image bytes and photoPreview the decoded bitmap; each is set through its own
 * writer.
 */
private fun readPhoto(photo: MutableState<ByteArray?>): ByteArray? = photo.value
private fun writePhoto(photo: MutableState<ByteArray?>, value: ByteArray?) { photo.value = value }
private fun readPhotoPreview(photoPreview: MutableState<ImageBitmap?>): ImageBitmap? = photoPreview.value
private fun writePhotoPreview(photoPreview: MutableState<ImageBitmap?>, value: ImageBitmap?) { photoPreview.value = value }
private fun readItemSearch(itemSearch: MutableState<String>): String = itemSearch.value
private fun writeItemSearch(itemSearch: MutableState<String>, value: String) { itemSearch.value = value }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readError(error: MutableState<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }

// Closes the delete prompt and runs the deletion in the background.
private fun onDeleteConfirmed(scope: CoroutineScope, askDelete: MutableState<Combo?>, c: Combo, tick: MutableState<Int>) {
    // The prompt is cleared before the deletion starts, so it closes at once and is not held open
    // while the deletion runs.
    writeAskDelete(askDelete, null)
    // The deletion runs in scope, so it outlives this call; the closure is given tick, so it can
    // trigger a reload afterwards.
    scope.launch(block = MenuComboMenuComboScreenClosure6x2x1x1(c, tick))
}

/**
 * Re-enters MenuComboScreen with the caller's changed flags; or 1 sets the lowest bit before
 * updateChangedFlags adjusts them. force is accepted but not used.
 */
private fun restartMenuComboScreen(ctx: Ctx, changed: Int, composer: Composer?, force: Int) { MenuComboScreen(ctx, composer, updateChangedFlags(changed or 1)) }

package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.shop.ShopLevel
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun menuEditorSheetNameChanged(v: String) {}

internal fun onBarcodeChanged(draft: MenuDraft, v: String) { draft.barcode = v }

private fun onPhotoCropped(
    photo: MutableState<ByteArray?>, photoPreview: MutableState<ImageBitmap?>,
    cropSource: MutableState<ByteArray?>, png: ByteArray, preview: ImageBitmap,
) {
    photo.value = png
    photoPreview.value = preview
    // Cleared once the cropped PNG and its preview are stored.
    cropSource.value = null
}

internal fun saveMenu(
    draft: MenuDraft, shop: Boolean,
    scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>,
    isEdit: Boolean, branchId: Int, onCreated: (String) -> Unit, onClose: (Boolean) -> Unit,
    levels: MutableState<List<ShopLevel>>, photo: MutableState<ByteArray?>,
) {
    // Validation failures return before busy is set, so the form stays editable.
    if (!draft.hasTitle) { error.value = wt("menu_need_language_name"); return }
    if (shop && !draft.qaimeOk) {
        error.value = tr("desk_shop_qaime_bad"); return
    }
    // Drops any earlier message before the new request.
    error.value = null
    busy.value = true
    scope.launch {
        val path = if (isEdit) "panel/menu-update" else "panel/menu-create"
        val fields = draft.fields(branchId, shop, levels.value.map { it.k })
        // The item goes without a file part; its photo follows once the item is saved (AdminApi).
        val r = MNet.multipart(path, fields, null)
        if (r.ok) {
            Toast.show(wt(if (isEdit) "menu_updated" else "menu_added"))
            // A blank or "0" id means no new item id was returned
            val created = if (isEdit) null else s(obj(r.result), "id")
                .takeIf { it.isNotBlank() && it != "0" }
            // The photo is uploaded only after the item is saved; an upload failure shows a toast
            // without failing the save.
            val id = if (isEdit) draft.id else created
            photo.value?.let { b ->
                if (id != null) runCatching { AdminApi.uploadMenuImage(id, b) }
                    .onSuccess { Toast.show(tr("mac_menua_photo_attached")) }
                    .onFailure { Toast.show(it.message ?: tr("mac_menua_photo_failed")) }
            }
            // Reset once the requests are done, so the busy flag clears on success and on failure alike.
            busy.value = false
            if (created != null) onCreated(created)
            onClose(true)
        } else { busy.value = false; error.value = r.message }
    }
}

/*
 * Applies an ingredient import by posting the rows JSON with apply set, clearing the busy flag,
 * then either toasting the new and updated counts and clearing the preview, or storing the error
 * message.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject

/**
 * Apply a previewed ingredient import:
 * POST panel/ingredient-import (apply=1) → toast new/updated counts → close preview → reload.
 */
internal suspend fun importIngredients(
    json: String,
    previewBusy: MutableState<Boolean>,
    preview: MutableState<Pair<String, JsonObject>?>,
    tick: MutableState<Int>,
    previewError: MutableState<String?>,
) {
    // A 120-second timeout is passed for this request.
    val r = Api.post("panel/ingredient-import", mapOf("rows" to json, "apply" to "1"), timeoutSec = 120)
    // Busy is cleared before branching, so both outcomes release it.
    previewBusy.value = false
    when (r) {
        is ApiResult.Ok -> {
            // counts supplies the new and update totals for the toast.
            val c = o(r.result.obj(), "counts")
            Toast.show(wt("io_done", i(c, "new"), i(c, "update")))
            // Only success clears the preview; on error it stays set and previewError is filled
            // instead.
            preview.value = null
            reload(tick)
        }
        is ApiResult.Err -> previewError.value = r.message
    }
}

/*
 * Posts a review's id for deletion and turns the result into a toast, adding the id to the shared
 * removed set only on success.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

// Deletes the review on the server and hides it locally once the server confirms.
internal suspend fun reviewsDeleteAction(r: JsonObject, removed: MutableState<Set<String>>) {
    val res = Api.post("panel/review-delete", mapOf("id" to s(r, "id")))
    when (res) {
        is ApiResult.Ok -> {
            // A new set is assigned so readers of this state see the change; a repeated id leaves
            // the set as it was.
            removed.value = removed.value + s(r, "id")
            Toast.show(wt("review_deleted"))
        }
        is ApiResult.Err -> Toast.show(res.message.ifBlank { wt("review_delete_failed") })
    }
}

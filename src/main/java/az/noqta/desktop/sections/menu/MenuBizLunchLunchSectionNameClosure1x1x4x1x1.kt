/*
 * Saves one branch's lunch section labels in three languages by posting them with surrounding
 * whitespace trimmed, then shows a toast. On success the toast uses the localized saved message;
 * on failure it shows the error text. It runs as a suspend block.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class MenuBizLunchLunchSectionNameClosure1x1x4x1x1(
    private val bid: Int,
    private val azState: MutableState<String>,
    private val ruState: MutableState<String>,
    private val enState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/bizlunch-label-save", mapOf(
            "branch_id" to bid,
            "label_az" to azState.value.trim(), "label_ru" to ruState.value.trim(), "label_en" to enState.value.trim(),
        ))
        when (r) { is ApiResult.Ok -> Toast.show(wt("bl_label_saved")); is ApiResult.Err -> Toast.show(r.message) }
        // The busy flag is cleared after both the Ok and the Err branch, so either outcome ends
        // the busy state.
        busyState.value = false
    }
}

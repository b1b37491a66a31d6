package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes either a whole batch (when [batch] is set) or a single code by [id].
 * On success the returned list replaces [state]; on failure the error is toasted.
 */
internal fun PromoCodesScreenPromoCodesScreenClosure9x2x1x1(
    batch: String?,
    id: Int?,
    state: MutableState<Loadable<List<PCode>>>,
) : suspend (CoroutineScope) -> Unit = {
    val p = if (batch != null) mapOf("batch" to batch) else mapOf("id" to id)
    when (val r = Api.post("panel/promo-delete", p)) {
        is ApiResult.Ok -> {
            // The server's reply is the full remaining list, so it replaces the whole state
            // instead of removing one entry locally; a batch delete thus drops every code sharing
            // that batch name.
            state.value = Loadable.Loaded(PCode.list(r.result))
        }
        is ApiResult.Err -> Toast.show(r.message)
    }
}

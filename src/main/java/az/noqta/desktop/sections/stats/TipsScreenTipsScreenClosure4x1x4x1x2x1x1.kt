package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

// Saves the tip pool weights and clears the saving flag once the request returns.
internal class TipsScreenTipsScreenClosure4x1x4x1x2x1x1(
    private val body: Map<String, String>,
    private val savingEd: MutableState<Boolean>
) : suspend () -> ApiResult {
    /**
     * The saving flag clears on success and error alike, and the result is returned for the caller
     * to inspect.
     */
    override suspend fun invoke(): ApiResult =
        Api.post("panel/tip-pool-weights", body).also { savingEd.value = false }
}

/*
 * Sends four limit values from shared Compose state to the panel endpoint, then clears the saving
 * flag and returns the API result.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

internal class AbcXyzScreenAbcXyzScreenClosure5x1x2x1x4x1x2x1x1(
    private val limits: MutableState<List<String>>,
    private val saving: MutableState<Boolean>,
) : suspend () -> ApiResult {
    /**
     * Needs at least four entries in limits, mapped in order to a, b, x, y.
     */
    override suspend fun invoke(): ApiResult {
        // Decimal commas are sent as points.
        val res = Api.post("panel/abc-xyz-limits", mapOf(
            "a" to limits.value[0].replace(',', '.'),
            "b" to limits.value[1].replace(',', '.'),
            "x" to limits.value[2].replace(',', '.'),
            "y" to limits.value[3].replace(',', '.'),
        ))
        // Runs only after the post returns, so saving stays true during the request.
        saving.value = false
        return res
    }
}

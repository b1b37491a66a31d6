package az.noqta.desktop.sections.finance

import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.core.i
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Köçürməni seçilmiş məqalə ilə xərc əməliyyatı kimi saxlayır və uğurlu
 * olduqda siyahını yeniləyir.
 */
internal class FinOpsScreenFinOpsScreenClosure3x1x1x2x1x1x1x4x1x1(
    private val m: JsonObject,
    private val tagPick: SnapshotStateMap<Int, String>,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The picked article is looked up by this transfer's id; if none was picked, the request
        // is still sent with an empty article.
        val resp = finPost(
            "panel/fin-op-save", mapOf(
                "branch_id" to i(m, "branch_id"), "kind" to "expense",
                "article" to (tagPick[i(m, "id")] ?: ""),
                // köçürmənin identifikatoru əməliyyata mənbə kimi ötürülür
                "cashmove_id" to i(m, "id"),
            )
        )
        // The list reloads only when the save reports success; otherwise it stays as shown.
        if (resp) reload()
    }
}

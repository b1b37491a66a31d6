/*
 * Posts an op's id to the delete endpoint from a coroutine and refreshes the section afterwards.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.core.i
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Deletes one op; refreshes the section on success. */
internal class FinOpsScreenFinOpsScreenClosure3x1x1x3x1x3x1x1x1(
    private val op: JsonObject,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Comparing with true means that a null or false result skips the reload.
        if (finPost("panel/fin-op-delete", mapOf("id" to i(op, "id"))) == true) reload()
    }
}

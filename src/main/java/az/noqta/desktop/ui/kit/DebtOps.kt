/*
 * Bundles three suspend operations for debt guests as replaceable function fields: searching,
 * adding, and attaching a guest to an order. The cloud instance backs each one with a panel
 * endpoint through Api. Every operation returns a Pair that holds the result first on ApiResult.Ok
 * and the error message second on ApiResult.Err, so callers check which side is non-null.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.runtime.internal.StabilityInferred
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import com.google.gson.JsonObject

// Debt-guest operations; each returns either a result or an error message.
@StabilityInferred(parameters = 0)
class DebtOps(
    val search: suspend (String) -> Pair<List<DebtGuest>?, String?>,
    val add: suspend (String, String) -> Pair<DebtGuest?, String?>,
    val setOrder: suspend (String, Int) -> Pair<JsonObject?, String?>
) {
    companion object {
        /**
         * In search, guest entries that DebtGuest.of turns into null are dropped by mapNotNull.
         * The add operation returns DebtGuest.of's result directly, and setOrder returns the whole
         * reply object.
         */
        val cloud = DebtOps(
            search = { q ->
                val r = Api.get(
                    "panel/debt-guests",
                    mapOf("q" to q),
                    20
                )
                when (r) {
                    is ApiResult.Ok -> Pair(
                        os(obj(r.result), "guests").mapNotNull { DebtGuest.of(it) },
                        null
                    )
                    is ApiResult.Err -> Pair(null, r.message)
                }
            },
            add = { name, phone ->
                val r = Api.post(
                    "panel/debt-guest-add",
                    mapOf("name" to name, "phone" to phone)
                )
                when (r) {
                    is ApiResult.Ok -> Pair(DebtGuest.of(o(obj(r.result), "guest")), null)
                    is ApiResult.Err -> Pair(null, r.message)
                }
            },
            setOrder = { id, gid ->
                val r = Api.post(
                    "panel/order-debt-set",
                    mapOf("id" to id, "guest_id" to gid)
                )
                when (r) {
                    is ApiResult.Ok -> Pair(obj(r.result), null)
                    is ApiResult.Err -> Pair(null, r.message)
                }
            }
        )
    }
}

/*
 * Fetches stock data from panel API endpoints as JSON and maps it into the stock section's model
 * types. Each function makes its own request, shares no state and needs no call order.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s

/** API-load helpers for the stock surface. */
internal object SLoad {
    /** All ingredients, sorted by name ignoring case. */
    suspend fun ingredients(): List<SIng> =
        objs(Api.get("panel/ingredient-list").json)
            .map(SIng::of)
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })

    /**
     * Suppliers keep the order the endpoint returns, unlike ingredients.
     */
    suspend fun suppliers(): List<SSupplier> =
        objs(Api.get("panel/supplier-list").json).map(SSupplier::of)

    /** Supplier prices keyed by the numeric id in the response; unparsable keys become 0. */
    suspend fun prices(): Map<Int, List<SSupPrice>> =
        obj(Api.get("panel/supplier-prices").json)
            .entrySet()
            .associate { (key, value) ->
                (key.toIntOrNull() ?: 0) to
                    objs(value).map {
                        // Each price row is built from the supplier_id, supplier, price, source
                        // and updated fields. When several keys fail to parse, they all map to 0
                        // and associate keeps only the last one's list.
                        SSupPrice(
                            i(it, "supplier_id"),
                            s(it, "supplier"),
                            d(it, "price"),
                            s(it, "source"),
                            s(it, "updated"),
                        )
                    }
            }

    /**
     * The branch id is sent as the branch_id parameter, so only that branch's warehouses come
     * back.
     */
    suspend fun warehouses(bid: Int): List<SWh> =
        objs(Api.get("panel/warehouse-list", mapOf("branch_id" to bid)).json)
            .map(SWh::of)

    /**
     * True only when vat_payer equals 1; any other number gives false.
     */
    suspend fun vatPayer(): Boolean = i(
        obj(Api.get("panel/vat-payer").json),
        "vat_payer",
    ) == 1
}

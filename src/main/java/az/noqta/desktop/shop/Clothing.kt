package az.noqta.desktop.shop

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.math.floor

/** Clothing catalogue logic. Kept side-effect-free (except [load]) so it is
 *  unit-testable. */
object Clothing {

    /**
     * Matches the trimmed query against the title in the requested language and also the "az"
     * title, ignoring case.
     */
    fun filter(models: List<ClothModel>, query: String, lang: String): List<ClothModel> {
        val q = query.trim()
        // A blank or whitespace-only query keeps the whole list, returned as the same instance.
        if (q.isEmpty()) return models
        return models.filter { m ->
            m.title(lang).contains(q, ignoreCase = true) || m.title("az").contains(q, ignoreCase = true)
        }
    }

    /** A quantity as it should read in the UI: whole numbers show without a
     *  decimal point; fractional only when genuinely fractional, capped to
     *  three places so a float tail (0.30000000000000004) never leaks out. */
    fun qtyText(v: Double): String {
        // Whole values print without a fraction, so 3.0 reads "3". Infinity is excluded because
        // toLong would clamp it to Long.MAX_VALUE.
        if (v == floor(v) && !v.isInfinite()) return v.toLong().toString()
        // Rounds to three places, so 0.30000000000000004 becomes 0.3 and 1.23456 becomes 1.235.
        // NaN falls through here and prints as "NaN".
        return (Math.round(v * 1000) / 1000.0).toString()
    }

    /** Convert the server catalogue into models. */
    fun parse(result: JsonElement?): List<ClothModel> =
        obj(result).os("models").map { m ->
            ClothModel(
                id = m.i("id"),
                titles = listOf("az", "ru", "en").associateWith { m.s("title_$it") },
                image = m.s("image"),
                sizes = m.a("sizes").map { it.str() },
                colors = m.a("colors").map { it.str() },
                cells = m.os("cells").map { c ->
                    ClothCell(
                        menuId = c.s("menu_id"),
                        size = c.s("size"),
                        color = c.s("color"),
                        price = c.d("price"),
                        qty = c.d("qty"),
                        barcode = c.s("barcode"),
                    )
                },
            )
        }

    /** Add one of a cart key, never beyond [max]. */
    fun addOne(cart: MutableMap<String, Int>, menuId: String, max: Int) {
        // Starting from 0 when the key is absent, the count is capped at max. A max of 0 or less
        // still stores max, so it can write 0 or a negative count.
        cart[menuId] = minOf(max, (cart[menuId] ?: 0) + 1)
    }

    /** Fetch the catalogue for a branch. */
    suspend fun load(branchId: Int): Result<List<ClothModel>> =
        when (val r = Api.get("shop/models", mapOf("branch_id" to branchId))) {
            is ApiResult.Ok -> Result.success(parse(r.result))
            is ApiResult.Err -> Result.failure(IOException(r.message))
        }
}

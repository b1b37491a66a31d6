package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s

/** The product itself as the item save sends it. */
data class MenuInput(
    val name: String,
    val nameRu: String? = null,
    val description: String? = null,
    val price: Double? = null,
    val categoryId: String? = null,
    val servings: Int? = null,
    val department: String? = null,
    val weight: String? = null,
    val section: String? = null,
    val color: String? = null,
) {
    fun form(): Map<String, Any?> = mapOf(
        "title_az" to name, "title_ru" to nameRu, "composition_az" to description, "price" to price?.let { mq(it, 2) },
        "category_id" to categoryId, "servings" to servings, "department" to department, "weight" to weight,
        "section" to section, "color" to color,
    )
}

/** One size (variant) of a product; [id] is the size's own id, null for a new one. */
data class MenuSizeInput(
    val id: Int? = null, val size: String = "", val price: Double? = null, val costPrice: Double? = null,
    val sku: String? = null, val barcode: String? = null, val openPrice: String? = null,
    val unit: String = "", val multiplier: String = "",
    val attr1: String = "", val attr2: String = "", val attr3: String = "", val attr4: String = "",
    val material: String = "", val gender: String = "", val stock: Double? = null, val lowStock: Double? = null,
    val sizeAxis: String = "", val sizeCode: String = "", val vatPct: Double? = null,
) {
    fun form(): Map<String, Any?> = mapOf(
        "size" to size, "price" to price, "cost_price" to costPrice, "sku" to sku, "barcode" to barcode,
        "open_price" to openPrice, "unit" to unit, "multiplier" to multiplier, "attr1" to attr1, "attr2" to attr2,
        "attr3" to attr3, "attr4" to attr4, "material" to material, "gender" to gender, "stock" to stock,
        "low_stock" to lowStock, "size_axis" to sizeAxis, "size_code" to sizeCode, "vat_pct" to vatPct,
    )
}

/** The product's sale and display settings; a null field is left as it is. */
data class MenuMediaPatch(
    val ageRestrict: Int? = null, val ageRestrictReason: String? = null, val hideOnline: Boolean? = null,
    val kitchen: Boolean? = null, val halfPortionEnabled: Boolean? = null,
    val pickup: Double? = null, val delivery: Double? = null, val prepareMinutes: Int? = null,
    val shopAttrs: Map<String, String?>? = null, val specs: Any? = null,
) {
    private fun flag(b: Boolean?) = b?.let { if (it) "1" else "0" }
    fun form(): Map<String, Any?> = mapOf(
        "age_restrict" to ageRestrict, "age_restrict_reason" to ageRestrictReason, "hide_online" to flag(hideOnline),
        "is_kitchen" to flag(kitchen), "half_portion" to flag(halfPortionEnabled), "price_pickup" to pickup,
        "price_delivery" to delivery, "cook_min" to prepareMinutes,
        "shop_attrs" to shopAttrs?.filterValues { it != null }?.let(::mJson), "specs" to specs?.let(::mJson),
    ).filterValues { it != null }
}

/**
 * The product calls of the item save: the product, its sizes one by one, its settings and its photo.
 * Each call throws with the back end's message when it is refused.
 */
object AdminApi {
    private suspend fun call(path: String, form: Map<String, Any?>): ApiResult.Ok =
        when (val r = Api.post(path, form.filterValues { it != null })) {
            is ApiResult.Ok -> r
            is ApiResult.Err -> error(r.message)
        }

    /** Creates the product; the result holds its new id. */
    suspend fun createMenuItem(input: MenuInput): Result<String> =
        runCatching { s(obj(call("panel/menu-create", input.form()).result), "id") }

    suspend fun patchMenuItem(id: String, input: MenuInput) {
        call("panel/menu-update", input.form() + ("id" to id))
    }

    suspend fun patchMenuSize(id: String?, sizeId: Int, input: MenuSizeInput) {
        call("panel/menu-size-update", input.form() + mapOf("id" to id, "size_id" to sizeId))
    }

    suspend fun deleteMenuSize(id: String?, sizeId: Int) {
        call("panel/menu-size-delete", mapOf("id" to id, "size_id" to sizeId))
    }

    suspend fun patchItemMedia(id: String?, patch: MenuMediaPatch) {
        call("panel/menu-media-update", patch.form() + ("id" to id))
    }

    /** Uploads the product's photo (PNG bytes); answers the address the back end serves it at. */
    suspend fun uploadMenuImage(id: String?, bytes: ByteArray): String {
        val r = MNet.multipart("panel/menu-image-upload", listOf("id" to id.orEmpty()), MNet.FilePart("image", "photo.png", "image/png", bytes))
        if (!r.ok) error(r.message)
        return s(obj(r.result), "url")
    }
}

/*
 * Holds a zone's id, three names, prices, eta and active flag, and only the names default to null.
 */
package az.noqta.desktop.staff.data.remote

/**
 * displayName hands lang and name_az, name_en and name_ru, in that order, to pickName.
 */
data class DeliveryZoneDto(
    val id: String = "",
    val name_az: String? = null, val name_ru: String? = null, val name_en: String? = null,
    val price: Double = 0.0, val min_order: Double = 0.0,
    val free_from: Double = 0.0, val eta: Int = 0, val active: Int = 1,
) { fun displayName(lang: String): String = pickName(lang, name_az, name_en, name_ru) }

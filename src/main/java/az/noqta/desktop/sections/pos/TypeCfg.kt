/*
 * Builds per-type settings from JSON, such as service and price percentages, delivery zones and
 * switches. Missing keys fall back to defaults instead of failing.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.o

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class TypeCfg(
    val servicePct: Double,
    val pricePct: Double,
    val runner: Int,
    val precheckAuto: Boolean,
    val zones: List<Zone>,
    val enabled: Boolean = true,
    val name: String = "",
) {
    companion object {
        fun of(o: JsonObject) = TypeCfg(
            servicePct = o.d("service_pct"),
            pricePct = o.d("price_pct"),
            runner = if (o.present("runner")) o.i("runner") else 1,
            precheckAuto = o.i("precheck_auto") == 1,
            zones = o.os("zones").map { z ->
                Zone(
                    z.s("id"), z.s("name_az"), z.s("name_en"), z.s("name_ru"),
                    z.d("price"), z.d("min_order"), z.d("free_from"),
                    if (z.present("active")) z.i("active") == 1 else true,
                )
            },
            enabled = if (o.present("enabled")) o.i("enabled") == 1 else true,
            name = o.s("name").trim(),
        )

        /**
         * Each entry under types becomes one map entry, keeping the JSON key and parsing its value
         * with of.
         */
        fun mapOf(result: JsonElement): Map<String, TypeCfg> =
            result.obj().o("types").entrySet().associate { (k, v) -> k to of(v.obj()) }
    }
}

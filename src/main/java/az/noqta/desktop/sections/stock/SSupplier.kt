/*
 * Holds one supplier read from JSON. of reads id, name, phone and note by key and hands terms and
 * balance to their own parsers.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

data class SSupplier(val id: Int, val name: String, val phone: String, val note: String,
                     val terms: STerms?, val balance: SBalance?) {
    companion object {
        /**
         * If terms or balance is missing or not a JSON object, null reaches STerms.of or
         * SBalance.of instead of asJsonObject being called.
         */
        fun of(o: JsonObject) = SSupplier(i(o, "id"), s(o, "name"), s(o, "phone"), s(o, "note"),
            STerms.of(o.get("terms")?.takeIf { it.isJsonObject }?.asJsonObject),
            SBalance.of(o.get("balance")?.takeIf { it.isJsonObject }?.asJsonObject))
    }
}

/*
 * Turns a JSON object into an invoice result holding supplier details, invoice number and date,
 * totals, discount, photos and a list of lines. Each line may also carry a new ingredient to be
 * created. The companion's of function reads all of these and fills defaults for missing fields,
 * while MANUAL is an empty invoice marked as balanced.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.a
import az.noqta.desktop.core.bool
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import com.google.gson.JsonObject

data class IpResult(
    val supplierId: Int, val supName: String, val supPhone: String, val supTaxId: String,
    val invoiceNo: String, val invoiceDate: String, val pricesIncl: Int?, val total: Double?,
    val totalOk: Boolean, val linesSum: Double, val note: String, val lines: List<IpLine>,
    val discount: Double = 0.0, val photos: List<String> = emptyList()
) {
    companion object {
        /** Əl ilə doldurmaq üçün boş qaimə. */
        val MANUAL = IpResult(0, "", "", "", "", "", null, null, true, 0.0, "", emptyList())

        fun of(o: JsonObject): IpResult {
            val lines = o.os("lines").map { l ->
                val n = l["new"]?.takeIf { it.isJsonObject }?.asJsonObject
                // A non-positive factor falls back to 1.0, so 0 or -2 both become 1.0. The same
                // rule applies to the new ingredient's factor. A blank check becomes "ok".
                IpLine(
                    line = l.i("line"), name = l.s("name"),
                    qty = l.dn("qty"), price = l.dn("price"), sum = l.dn("sum"),
                    unit = l.s("unit"), vat = l.s("vat"),
                    ingredientId = l.i("ingredient_id"), factor = l.dn("factor")?.takeIf { it > 0 } ?: 1.0,
                    via = l.s("via"),
                    new = n?.let { IpNew(it.s("name"), it.s("unit"), it.s("pack_name"), it.d("pack_qty"), it.dn("factor")?.takeIf { f -> f > 0 } ?: 1.0) },
                    check = l.s("check").ifBlank { "ok" }
                )
            }
            // Supplier name, phone and tax id come from the nested "supplier" object. A missing
            // "total_ok" counts as true.
            return IpResult(
                supplierId = o.i("supplier_id"), supName = o.o("supplier").s("name"), supPhone = o.o("supplier").s("phone"),
                supTaxId = o.o("supplier").s("tax_id"), invoiceNo = o.s("invoice_no"), invoiceDate = o.s("invoice_date"),
                pricesIncl = o.inn("prices_incl"), total = o.dn("total"), totalOk = o["total_ok"]?.bool() ?: true,
                linesSum = o.d("lines_sum"), note = o.s("note"), lines = lines, discount = o.d("discount"),
                photos = o.a("photos").map { it.str() }
            )
        }
    }
}

package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.wt

// ── ƏDV hesablanması ──────────────────────────────────────────────────────
// totals() düsturları:
//   incl = false (üstəgəl): net = q·p,   gross = net·(1+r/100), vat = gross-net
//   incl = true  (daxil):   gross = q·p, net = gross/(1+r/100), vat = gross-net
object SVat {

    /** Göstərmə etiketi (`inv_vat_none`, `inv_<kod>` …). */
    fun label(code: String): String =
        wopt("inv_" + if (code == "none") "vat_none" else code)
            // məlum olmayan kod üçün dərəcəni özü göstər ("ƏDV 12%"-yə bənzər).
            ?: "${wopt("acc_c_vat") ?: "VAT"} ${SF.q(StockInfo.rate(code))}%"

    /** Seçim siyahısı: kod → etiket; `including` siyahıda yoxdursa, başa əlavə olunur. */
    fun options(including: String = ""): List<Pair<String, String>> {
        // Copy so inserting the extra code never changes StockInfo.buyVats itself.
        val list = StockInfo.buyVats.toMutableList()
        // An empty or already-listed code adds nothing, so the list never holds duplicates.
        if (including.isNotEmpty() && including !in list) list.add(0, including)
        return list.map { it to label(it) }
    }

    /** Sətr aqreqatları: (qty · price · kod) siyahısı → net / gross cəmi.
     *  `incl` = sətr qiyməti ƏDV-lidir → əks-hesab, əks halda üstəgəl. */
    fun totals(lines: List<Triple<Double, Double, String>>, incl: Boolean): Totals {
        // An empty line list yields all-zero totals.
        var net = 0.0; var gross = 0.0
        for ((q, p, vatRate) in lines) {
            val sub = q * p
            val r = StockInfo.rate(vatRate)
            if (incl) {
                gross += sub
                // Price includes VAT, so net is backed out: 118 at 18% gives 118/1.18 = 100.
                net += sub / (1 + r / 100)
            } else {
                net += sub
                // Price is net, so VAT is added on top: 100 at 18% gives 118.
                gross += sub * (1 + r / 100)
            }
        }
        // VAT is derived as gross minus net rather than summed per line, so net + vat equals gross
        // exactly.
        return Totals(net, gross - net, gross)
    }

    /** Cəmlər sətrinin mətni: net · ƏDV · gross. */
    fun text(t: Totals): String =
        wt("inv_total_net") + ": " + sm(t.net) + " · " +
            wt("inv_total_vat") + ": " + sm(t.vat) + " · " +
            wt("inv_total_gross") + ": " + sm(t.gross)

    data class Totals(val net: Double, val vat: Double, val gross: Double)
}

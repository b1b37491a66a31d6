/*
 * Models a purchase order read from a JSON object and adds values derived for display. The
 * companion factory fills each field from the JSON. The getters then pick which lines count, sum
 * their cost, and turn the status string into a label and a colour.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import com.google.gson.JsonObject

// Purchase order

data class SPO(
    val id: Int,
    val auto: Int,
    val supplierVat: String,
    val invoiceNo: String,
    val invoiceDate: String,
    val invTotals: SVat.Totals?,
    val lastSend: JsonObject?,
    val supplierPhone: String,
    val supplierEmail: String,
    val text: String,
    val supplierId: Int,
    val supplierName: String,
    val status: String,
    val lines: List<SPOLine>,
    val receivedLines: List<SPOLine>?,
    val note: String,
    val created: String,
) {
    /**
     * Received lines replace the ordered lines only when status is "received" and receivedLines is
     * non-null; otherwise the ordered lines are used.
     */
    val shownLines: List<SPOLine>
        get() = if (status == "received") (receivedLines ?: lines) else lines
    /**
     * A line with no unit cost adds zero, so lines (2.5 × 4) and (null × 3) total 10.0.
     */
    val total: Double
        get() = shownLines.sumOf { (it.unitCost ?: 0.0) * it.qty }
    val createdShow: String
        get() = DDate.show(created, true, true)
    /**
     * Any status not listed shows as its raw string.
     */
    val statusLabel: String
        get() = when (status) {
            "draft" -> wt("purchaseorder_status_draft"); "sent" -> wt("purchaseorder_status_sent")
            "received" -> wt("purchaseorder_status_received"); "cancelled" -> wt("purchaseorder_status_cancelled"); else -> status
        }
    /**
     * Every other status, including "draft", gets the muted tone.
     */
    val statusColor: Color
        get() = when (status) {
            "received" -> STone.ok; "sent" -> STone.info; "cancelled" -> STone.danger; else -> STone.muted
        }

    companion object {
        /**
         * invTotals is null unless invoice_totals is a JSON object, and receivedLines is null
         * unless received_lines is a JSON array. lastSend holds the last send_log entry, or null
         * if that list is empty.
         */
        fun of(o: JsonObject) = SPO(
            id = o.i("id"), auto = o.i("auto"), supplierVat = o.s("supplier_vat"),
            invoiceNo = o.s("invoice_no"), invoiceDate = o.s("invoice_date"),
            invTotals = o["invoice_totals"]?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                SVat.Totals(it.d("net"), it.d("vat"), it.d("gross"))
            },
            lastSend = o.os("send_log").lastOrNull(),
            supplierPhone = o.s("supplier_phone"), supplierEmail = o.s("supplier_email"),
            text = o.s("text"), supplierId = o.i("supplier_id"), supplierName = o.s("supplier_name"),
            status = o.s("status"),
            lines = o.os("lines").map { SPOLine.of(it) },
            receivedLines = o["received_lines"]?.takeIf { it.isJsonArray }?.let { arr -> arr.objs()?.map { SPOLine.of(it) } },
            note = o.s("note"), created = o.s("created"),
        )
    }
}

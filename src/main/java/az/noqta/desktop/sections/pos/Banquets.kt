/*
 * Banquet (scheduled order) support for the POS: it builds display strings, loads banquet lists
 * from panel endpoints, saves a banquet from the POS form and prints kitchen tickets. `list` and
 * `due` turn server JSON into `Banquet` objects through `Banquet::of`. The text helpers feed both
 * the runner printer tickets and the HTML fallback ticket. Printing looks up each item's
 * department, either from a lookup the caller passes in or from the menu list.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.NetworkMonitor
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.ReceiptRenderer
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Banket sifarişləri: siyahı, saxlama və mətbəx çapı.
 */
object Banquets {
    /**
     * Formats `banquet_at` to minute precision, the same layout that `dmy` expects as input.
     */
    private val sqlF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    /**
     * Thread-safe map from Int keys to Long values, internal so other code in the module can share
     * it.
     */
    internal val shown = ConcurrentHashMap<Int, Long>()

    /** Qalan günlər: "bu gün" · "sabah" · "N gündən sonra". */
    fun inDays(n: Int): String = when {
        // Zero or negative counts, including dates already past, show as "today".
        n <= 0 -> wt("bq_today")
        n == 1 -> wt("bq_tomorrow")
        // Plural forms: 21 goes to bq_in_1, 23 to bq_in_2, and 11, 13 and 25 to bq_in_5; the check
        // for 1 above runs first, so 1 never reaches this line.
        n % 10 == 1 && n % 100 != 11 -> wt("bq_in_1", n)
        n % 10 in 2..4 && (n % 100 !in 12..14) -> wt("bq_in_2", n)
        else -> wt("bq_in_5", n)
    }

    /** "2026-05-19 18:30" → "19.05.2026 18:30" */
    fun dmy(at: String): String {
        // Relies on the fixed layout yyyy-MM-dd HH:mm; shorter strings come back unchanged.
        if (at.length < 16) return at
        // Any seconds are dropped, so "2026-05-19 18:30:00" becomes "19.05.2026 18:30".
        return "${at.substring(8, 10)}.${at.substring(5, 7)}.${at.substring(0, 4)} ${at.substring(11, 16)}"
    }

    /** "Bu gün · 19.05.2026 18:30" */
    fun mark(b: Banquet): String = "${inDays(b.daysLeft)} · ${dmy(b.schedAt)}"

    /** Yemək sətrinin mətni: "2× Lula kebab (acı)". */
    fun lineText(l: OrderLine): String =
        "${l.qty}× ${l.title}" + if (l.note.isNotBlank()) " (${l.note})" else ""

    /** Kim üçün: "<müştəri> · Qonaq: N" — qonaq yoxdursa yalnız ad. */
    fun who(b: Banquet): String =
        b.title + if (b.guests > 0) " · ${wt("bq_guests")}: ${b.guests}" else ""

    /** Avans sətri: "Avans: 300 ₼ (Nağd 100 ₼ · Kart 200 ₼)" — yalnız dolu qutular. */
    fun prepayText(b: Banquet): String {
        // Only positive amounts make a part; a zero or negative method is left out.
        val parts = listOfNotNull(
            b.byCash.takeIf { it > 0 }?.let { "${wt("bq_m_cash")} ${moneyAzn(it)}" },
            b.byCard.takeIf { it > 0 }?.let { "${wt("bq_m_card")} ${moneyAzn(it)}" },
            b.byOnline.takeIf { it > 0 }?.let { "${wt("bq_m_online")} ${moneyAzn(it)}" },
        )
        // The total always appears; with cash 100 and card 200 the text reads total 300 followed
        // by "(cash 100 · card 200)", and with no positive parts there are no parentheses.
        return "${wt("bq_prepaid")}: ${moneyAzn(b.prepaid)}" +
            if (parts.isEmpty()) "" else " (${parts.joinToString(" · ")})"
    }

    /** Şəbəkə vəziyyəti. */
    val online: Boolean get() = NetworkMonitor.isOnline.value

    /* ── Verilənlər ── */

    /** Bronlar və `online_pay` bayrağı. */
    data class ListReply(val list: List<Banquet>, val onlinePay: Boolean)

    /**
     * Uses cache = false, so every call goes to the server; on failure the server message becomes
     * the exception text.
     */
    suspend fun list(branchId: Int): Result<ListReply> {
        val r = Api.getWhole("panel/banquet-list", mapOf("branch_id" to branchId), cache = false)
        /**
         * The online_pay flag is read from the response root, not from the result array.
         */
        return if (r.ok) Result.success(ListReply(objs(r.result).map(Banquet::of), r.root.b("online_pay")))
        else Result.failure(Exception(r.message))
    }

    /**
     * Errors give an empty list, so the caller cannot tell a failure from "nothing due".
     */
    suspend fun due(branchId: Int): List<Banquet> =
        Api.getWhole("panel/banquet-due", mapOf("branch_id" to branchId), cache = false).let {
            if (it.ok) objs(it.result).map(Banquet::of) else emptyList()
        }

    /* ── Yarat/yenilə (POS formundan) ── */

    suspend fun save(
        branchId: Int, orderType: String, table: String, phone: String?,
        guests: String?, address: String?, zone: String?, itemsJson: String,
        f: BanquetForm,
    ): ApiResult {
        // With no date set, this returns an error without sending any request.
        val at = f.at ?: return ApiResult.Err(wt("bq_err_date"))
        // The note is cut to 1000 characters, and the kitchen flag is sent as "1" or null.
        return Api.post("panel/banquet-save", mapOf(
            "branch_id" to branchId, "order_type" to orderType, "table" to table,
            "phone" to phone, "guests" to guests, "address" to address,
            "delivery_zone" to zone, "items" to itemsJson,
            "banquet_at" to at.format(sqlF),
            "banquet_note" to f.note.take(1000),
            "banquet_kitchen" to if (f.kitchen) "1" else null,
        ))
    }

    /* ── Mətbəxə çap ── */

    /** Menyu departamentləri (id → departament). */
    suspend fun departments(branchId: Int): Map<Int, String> {
        val r = Api.get("panel/menu-list", mapOf("branch_id" to branchId))
        // Any result other than Ok gives an empty map, so every department lookup then returns
        // null.
        val arr = (r as? ApiResult.Ok)?.result?.let(::objs) ?: return emptyMap()
        // If an id appears twice, associate keeps the last entry.
        return arr.associate { m -> i(m, "id") to s(m, "department") }
    }

    /**
     * Sifariş növü üçün runner açıqdırmı ([TypeCfg.runner]); cavab və ya
     * konfiqurasiya yoxdursa — bəli.
     */
    private suspend fun runnersOn(branchId: Int, type: String): Boolean =
        (Api.get("panel/ordertype-config-get", mapOf("branch_id" to branchId)) as? ApiResult.Ok)
            ?.let { TypeCfg.mapOf(it.result)[type]?.runner != 0 } ?: true

    /**
     * Banket mətbəx biletləri runner printerlərinə gedir ([PrintService.runners]).
     * Printer yoxdursa və [browserFallback] açıqdırsa, bilet HTML kimi çap olunur.
     */
    suspend fun printKitchen(
        b: Banquet,
        departmentOf: ((Int) -> String?)? = null,
        browserFallback: Boolean = false,
    ) {
        // A lookup passed in by the caller saves the menu request; otherwise the menu is fetched
        // on each call.
        val deps: (Int) -> String? = departmentOf
            ?: departments(b.branchId).let { m -> { id: Int -> m[id] } }
        // Delivery-type lines and lines with quantity zero or less are never printed.
        val groups = PosPrint.kitchenGroups(
            b.items.filter { it.type != "delivery" && it.qty > 0 }, deps, "__no_group__",
        )
        // With no groups, the HTML fallback is skipped as well.
        if (groups.isEmpty()) return
        val head = wt("bq_title")
        val days = inDays(b.daysLeft)
        val date = dmy(b.schedAt)
        val forWhom = who(b)
        // Each printer renders its department's lines at its own paper width; a blank note is
        // passed as null.
        val out = PrintService.runners(groups, b.orderType, "bq${b.id}", "runner") { printer, dep, lines ->
            ReceiptRenderer.banquet(printer.paperMm, head, days,
                date, dep, forWhom, lines, b.note.ifBlank { null })
        }
        // HTML is printed only when no runner printer exists; the toast appears only when the
        // fallback is enabled and printing succeeded.
        if (out.printers == 0 && browserFallback) {
            PosPrint.html(ticketHtml(b), "banquet-${b.id}")
        } else if (browserFallback && out.printers > 0 && out.ok) {
            Toast.show(tr("runner_reprinted"))
        }
    }

    /**
     * Every value is escaped with `PosPrint.esc`; unlike the runner tickets, this page lists all
     * items with no filter.
     */
    private fun ticketHtml(b: Banquet): String = """
        <html><head><meta charset="utf-8"><title>${PosPrint.esc(wt("bq_title"))}</title><style>
        body{font-family:Segoe UI,Arial,sans-serif;width:72mm;margin:0 auto;color:#000}h1{font-size:26px;margin:6px 0;text-transform:uppercase}
        h2{font-size:20px;margin:0 0 8px}p{margin:4px 0;font-size:14px}ul{padding-left:18px;font-size:16px}.n{white-space:pre-wrap;border-top:1px dashed #000;padding-top:6px}
        </style></head><body><p>${PosPrint.esc(wt("bq_title").uppercase())}</p><h1>${PosPrint.esc(inDays(b.daysLeft))}</h1><h2>${PosPrint.esc(dmy(b.schedAt))}</h2>
        <p><b>${PosPrint.esc(b.title)}</b>${if (b.guests > 0) " · ${PosPrint.esc(wt("bq_guests"))}: ${b.guests}" else ""}</p>
        <ul>${b.items.joinToString("") { "<li>${PosPrint.esc(lineText(it))}</li>" }}</ul>${if (b.note.isNotBlank()) "<p class=n>${PosPrint.esc(b.note)}</p>" else ""}</body></html>""".trimIndent()

    /**
     * Açılan masanı (banket) mətbəxə çap et. Departament xəritəsini [departments]
     * təmin edir.
     */
    suspend fun printOpened(orderId: String, b: Banquet, table: String) {
        // Departments are fetched again on each call.
        val deps = departments(b.branchId)
        // A blank table falls back to the banquet title, and a blank session name is sent as null.
        PosPrint.kitchenTickets(
            orderId, b.orderType, table.ifBlank { b.title },
            AppState.session?.name?.takeIf { it.isNotBlank() },
            { id -> deps[id] },
            runnersOn(b.branchId, b.orderType),
        )
    }
}

/*
 * Prints POS receipts, prechecks and kitchen tickets. For receipts, when browser mode is off and
 * direct (lan/usb) receipt printers accept the order type, it fetches receipt data through
 * StaffNet and renders a bitmap for each printer's paper width. Otherwise it fetches
 * panel/receipt-data through Api, builds HTML, writes it to the cache and opens it in the system
 * browser with an auto-print script. For kitchen work it reads the order from panel/order-get,
 * keeps the lines still due (all open ones, or only the increase against an earlier list), groups
 * them by department and sends them to runner and label printers. The printer list is reloaded
 * from PrinterStore on every check.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult.Err as ApiErr
import az.noqta.desktop.core.ApiResult.Ok as ApiOk
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.printing.LabelInfo
import az.noqta.desktop.staff.printing.PrintOutcome
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.printing.ReceiptAssets
import az.noqta.desktop.staff.printing.ReceiptLine
import az.noqta.desktop.staff.printing.ReceiptRenderer
import az.noqta.desktop.staff.ui.openedLabel
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonObject

import java.awt.Desktop
import java.io.File

/**
 * POS ekranı üçün çap köməkçiləri: çek/preçek (printerə və ya brauzerdə HTML) və mətbəx biletləri/etiketlər.
 */
internal object PosPrint {
    /** Birbaşa çap edilən printer növləri (lan/usb). */
    private val DIRECT_TYPES = setOf("lan", "usb")

    /** HTML mətni escape. */
    fun esc(s: String?): String = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** HTML-i keşdə fayl kimi yazır və sistem brauzerində açır; xəta olarsa toast göstərir. */
    fun html(html: String, job: String) {
        // Any Throwable, including an unsupported Desktop or a failed write, ends as a toast
        // rather than propagating.
        try {
            val dir = File(AppDirs.cache, "print").apply { mkdirs() }
            // Keeps only letters, digits and '-', so "order-4/2" becomes "order-42"; a name left
            // blank falls back to "print".
            val name = job.filter { it.isLetterOrDigit() || it == '-' }.ifBlank { "print" }
            // The millisecond suffix gives each job its own file, so repeated prints of one order
            // do not overwrite each other.
            val file = File(dir, "$name-${System.currentTimeMillis()}.html")
            // Window açıldıqdan sonra sistem çap dialoqunu avtomatik işə sal.
            val auto = html.replace("</body>", "<script>window.onload=function(){window.print()}</script></body>")
            // Only an exact "</body>" gets the script, so HTML without that tag opens but does not
            // start printing.
            file.writeText(auto, Charsets.UTF_8)
            Desktop.getDesktop().browse(file.toURI())
        } catch (e: Throwable) {
            Toast.show(e.message ?: tr("error_generic"))
        }
    }

    /**
     * Serverin receipt-data JSON-undan brauzerdə çap üçün HTML çek qurur.
     */
    fun receiptHtml(d: JsonObject): String {
        // Label keys missing from this object fall back to wt(k) through label().
        val lb = d.o("labels")

        // Sətir endirimi yalnız show_discounts açıqdırsa (susmaya görə açıq) həmin sətrin altında göstərilir.
        val showLine = if (d.present("show_discounts")) d.b("show_discounts") else true
        val items = buildList {
            d.os("lines").forEach { l ->
                add("<tr><td>${esc(l.s("title"))}${l.sn("note")?.let { "<br><small>${esc(it)}</small>" } ?: ""}</td><td class=r>${l.i("qty")}</td><td class=r>${money(l.d("sum"))}</td></tr>")
                // 0.004 acts as the zero threshold: a 0.003 discount is hidden, while 0.01 gets
                // its own row.
                if (showLine && l.d("discount") > 0.004)
                    add("<tr><td colspan=2><small>${esc(label(lb, "rc_discount"))}</small></td><td class=r><small>−${money(l.d("discount"))}</small></td></tr>")
            }
        }.joinToString("")

        val totals = buildString {
            // Discount and prepaid rows carry a minus sign because they reduce the total; the
            // service fee row has none.
            if (d.d("discount") > 0.004) append("<tr><td colspan=2>${esc(label(lb, "rc_discount"))}</td><td class=r>−${money(d.d("discount"))}</td></tr>")
            if (d.d("service_fee") > 0.004) append("<tr><td colspan=2>${esc(label(lb, "service_fee_label"))}</td><td class=r>${money(d.d("service_fee"))}</td></tr>")
            if (d.d("prepaid") > 0.004) append("<tr><td colspan=2>${esc(label(lb, "rc_prepaid"))}</td><td class=r>−${money(d.d("prepaid"))}</td></tr>")
        }

        val paysHtml = buildString {
            d.os("payments").forEach { p ->
                val method = p.s("method").ifBlank { "cash" }
                append("<div>${esc(label(lb, "order_payment_method_$method"))}: ${money(p.d("amount"))}")
                // Given, change and tip are appended only when positive, all on the same payment
                // line.
                if (p.d("given") > 0.0) append(" · ${esc(label(lb, "pay_given"))} ${money(p.d("given"))}")
                if (p.d("change") > 0.0) append(" · ${esc(label(lb, "pay_change"))} ${money(p.d("change"))}")
                if (p.d("tip") > 0.0) append(" · ${esc(label(lb, "tip_label"))} ${money(p.d("tip"))}")
                append("</div>")
            }
        }

        // Başlıq kind-ə görə.
        val kind = d.s("kind").ifBlank { "precheck" }
        // Only kind "receipt" gets the receipt title; any other kind, including a defaulted blank,
        // gets the precheck title.
        val title = if (kind == "receipt") label(lb, "rc_title_receipt") else label(lb, "rc_title_precheck")

        val meta = buildString {
            // The number row is shown unless "number" is present and false; it prints the "id"
            // field.
            if (if (d.present("number")) d.b("number") else true) append("<div>${esc(label(lb, "rc_number"))}: #${esc(d.s("id"))}</div>")
            // Each optional meta row is skipped when its field is absent or null.
            d.sn("at")?.let { append("<div>${esc(label(lb, "rc_time"))}: ${esc(it)}</div>") }
            d.sn("table")?.let { append("<div>${esc(label(lb, "rc_table"))}: ${esc(it)}</div>") }
            d.sn("waiter")?.let { append("<div>${esc(label(lb, "rc_waiter"))}: ${esc(it)}</div>") }
            d.sn("guest")?.let { append("<div>${esc(label(lb, "rc_guest"))}: ${esc(it)}</div>") }
            d.sn("address")?.let { append("<div>${esc(label(lb, "rc_address"))}: ${esc(it)}</div>") }
        }

        // Fiskal blok: fiscal varsa rc_fiscal + fiscal_id; yoxdursa yalnız çekdə rc_not_fiscal.
        val f: JsonObject? = d["fiscal"]?.takeIf { it.isJsonObject }?.asJsonObject
        // A fiscal object wins even on a precheck; the not-fiscal note appears only on a receipt
        // without fiscal data.
        val fiscalBlock = when {
            f != null -> {
                val fid = f.sn("fiscal_id")
                val idPart = if (fid != null) " · ${esc(label(lb, "rc_fiscal_id"))} ${esc(fid)}" else ""
                "<div class=c>${esc(label(lb, "rc_fiscal"))}$idPart</div>"
            }
            kind == "receipt" -> "<div class=c><small>${esc(label(lb, "rc_not_fiscal"))}</small></div>"
            else -> ""
        }

        // The venue always fills the h1, even when empty.
        val venue = esc(d.s("venue"))

        // Firma başlığı — yoxdursa atla.
        val firmHeader = d.sn("header")?.let { "<div class=c>${esc(it)}</div>" } ?: ""
        val footer = d.sn("footer")

        // The 72mm body width sizes the page like receipt paper. The payments block is emitted
        // only when at least one payment exists.
        return "<html><head><meta charset=\"utf-8\"><title>#${esc(d.s("id"))}</title><style>\n" +
            "body{font-family:Segoe UI,Arial,sans-serif;font-size:12px;color:#111;width:72mm;margin:0 auto}\n" +
            "h1{font-size:16px;text-align:center;margin:4px 0}h2{font-size:13px;text-align:center;margin:2px 0 8px}\n" +
            "table{width:100%;border-collapse:collapse}td{padding:2px 0;vertical-align:top}.r{text-align:right;white-space:nowrap}\n" +
            ".t td{border-top:1px dashed #999;font-weight:bold;font-size:14px;padding-top:4px}.c{text-align:center;margin-top:6px}\n" +
            "small{color:#555}.m{margin:6px 0;border-bottom:1px dashed #999;padding-bottom:6px}\n" +
            "</style></head><body>\n" +
            "<h1>$venue</h1>$firmHeader\n<h2>${esc(title)}</h2><div class=m>$meta</div>\n" +
            "<table>$items$totals<tr class=t><td colspan=2>${esc(label(lb, "rc_total"))}</td><td class=r>${money(d.d("total"))}</td></tr></table>\n" +
            (if (paysHtml.isEmpty()) "" else "<div class=m>$paysHtml</div>") + fiscalBlock +
            "\n" + (footer?.let { "<div class=c>${esc(it)}</div>" } ?: "") +
            "\n</body></html>"
    }

    /**
     * A server-supplied label takes precedence over the local translation.
     */
    private fun label(lb: JsonObject, k: String): String = lb.sn(k) ?: wt(k)

    private fun money(v: Double): String = moneyAzn(v)

    /** Verilən [orderType] üçün [PrinterConfig.takes]-i keçən çek printerləri. */
    fun receiptPrinters(orderType: String? = null): List<PrinterConfig> =
        PrinterStore.load().filter { it.precheck && !it.labels && it.lang != "tspl" && it.type in DIRECT_TYPES && it.takes(orderType) }

    /** [orderType] üçün ən azı bir çek printeri varmı. */
    fun hasReceiptPrinter(orderType: String? = null): Boolean = receiptPrinters(orderType).isNotEmpty()

    /**
     * True if any lan/usb printer accepting this order type handles runner tickets or labels.
     */
    fun hasKitchenPrinter(orderType: String? = null): Boolean = PrinterStore.load()
        .any { it.type in DIRECT_TYPES && (it.runner || it.labels) && it.takes(orderType) }

    /**
     * Çek / preçek çapı: [browser] false olduqda və uyğun [receiptPrinters] varsa, server datası
     * bitmap kimi həmin printerlərə çap olunur; əks halda HTML sistem brauzerində açılır.
     */
    suspend fun receipt(orderId: String, kind: String, orderType: String? = null, copies: Int = 1, browser: Boolean = false): PosPrintResult {
        // Browser mode forces an empty target list, so the HTML path is used even when printers
        // exist.
        val targets = if (browser) emptyList() else receiptPrinters(orderType)
        if (targets.isNotEmpty()) {
            // A failed data fetch returns its message flagged as an error, and nothing is printed.
            val data = when (val r = StaffNet.repository.receiptData(orderId, kind)) {
                is ApiResult.Success -> r.data
                is ApiResult.Error -> return PosPrintResult(r.message, true)
            }
            // Logo + QR bir dəfə gətirilir və bütün printerlər üçün istifadə olunur.
            val logo = ReceiptAssets.logo(data.logo)
            val qr = ReceiptAssets.qr(data.qr)
            // The lambda runs per printer config, so each copy is rendered for that printer's
            // paper width.
            val out = PrintService.printBitmapToAll(targets, kind, orderId, copies) { pc ->
                ReceiptRenderer.fromData(pc.paperMm, data, logo, qr)
            }
            // A failed print returns a null message with the error flag set.
            return if (out.ok) PosPrintResult(tr(if (kind == "receipt") "rc_printed" else "precheck_printed"), false) else PosPrintResult(null, true)
        } else {
            // Without direct printers, data comes from Api rather than StaffNet; the HTML job is
            // named "order-<id>".
            return when (val r = Api.get("panel/receipt-data", mapOf("id" to orderId, "kind" to kind))) {
                is ApiOk -> { html(receiptHtml(obj(r.result)), "order-$orderId"); PosPrintResult(null, false) }
                is ApiErr -> PosPrintResult(r.message, true)
            }
        }
    }

    /**
     * Mətbəx raner biletləri + etiketlər: sifariş serverdən (panel/order-get) oxunur və
     * hələ hazır olmayan mətbəx-bağlı sətirləri çap olunur. Sifariş tapılmasa heç nə çap olunmur.
     */
    suspend fun kitchenTickets(orderId: String, orderType: String, table: String, waiter: String?,
                               departmentOf: (Int) -> String?, runners: Boolean): PrintOutcome {
        // Checks printers first, so no order fetch is made when nothing could print.
        if (!hasKitchenPrinter(orderType)) return PrintOutcome.NONE
        // An unreadable or empty-id order yields NONE.
        val order = fetchOrder(orderId) ?: return PrintOutcome.NONE
        // Lines already marked done are not printed again.
        val lines = order.items.filter { kitchenBound(it) && !it.done }
        val opened = openedLabel(order.created)
        return kitchenTicketsFor(lines, orderId, orderType, table, waiter, departmentOf, runners, opened)
    }

    /**
     * Yalnız [before] siyahısına nisbətən yenilənmiş [orderId] sifarişində əlavə olunmuş
     * mətbəx-bağlı sətirləri ([addedKitchenLines]) çap edir.
     */
    suspend fun kitchenTicketsForAdded(before: List<OrderLine>, orderId: String, orderType: String, table: String,
                                       waiter: String?, departmentOf: (Int) -> String?, runners: Boolean): PrintOutcome {
        // Same guards as kitchenTickets, but only the increase against before is printed.
        if (!hasKitchenPrinter(orderType)) return PrintOutcome.NONE
        val after = fetchOrder(orderId) ?: return PrintOutcome.NONE
        val added = addedKitchenLines(before, after.items)
        val opened = openedLabel(after.created)
        return kitchenTicketsFor(added, orderId, orderType, table, waiter, departmentOf, runners, opened)
    }

    /** panel/order-get oxu — canonical sifariş (id/tarix və s.) — yalnız real mövcud sifarişlər üçün. */
    private suspend fun fetchOrder(id: String): Order? {
        // Any non-Ok response is treated as no order.
        val o = (Api.get("panel/order-get", mapOf("id" to id)) as? ApiOk)?.result ?: return null
        // An order parsed with an empty id counts as missing.
        return az.noqta.desktop.core.obj(o)?.let { Order.of(it) }?.takeIf { it.id.isNotEmpty() }
    }

    /** Sətir mətbəxə gedirmi: çatdırılma deyil, nokitchen/held deyil və miqdarı müsbətdir. */
    fun kitchenBound(l: OrderLine): Boolean =
        l.type != "delivery" && !l.nokitchen && !l.held && l.qty > 0

    /**
     * [after]-də sayı [before]-dəki eyni açarlı sətirlərdən çox olan [OrderLine]-lər — yəni
     * yeni əlavə edilən hissə. Azalmış mövqelər düşür, yalnız artımlar qalır.
     */
    fun addedKitchenLines(before: List<OrderLine>, after: List<OrderLine>): List<OrderLine> {
        // Əvvəlki miqdarlar açar üzrə cəmlənir.
        val had = before.groupBy { addedKitchenKey(it) }.mapValues { (_, v) -> v.sumOf { it.qty } }.toMutableMap()
        // Remaining earlier quantity per key is consumed as matching lines in after are walked.
        val out = mutableListOf<OrderLine>()
        for (l in after) {
            // Keys absent from before start at 0, so wholly new lines are printed in full.
            val prev = had[addedKitchenKey(l)] ?: 0
            // Example: before A×2, after A×3 then A×1. The first A consumes 2 and adds 1, the
            // second finds 0 left and adds 1, so two A×1 lines print.
            val fresh = minOf(prev, l.qty)
            had[addedKitchenKey(l)] = prev - fresh
            // A quantity that stayed the same or dropped gives add ≤ 0 and is skipped; reductions
            // are never printed.
            val add = l.qty - fresh
            if (add > 0) {
                val n = l.copy(qty = add)
                // kitchenBound is checked on the copy so delivery, nokitchen and held lines stay
                // out.
                if (kitchenBound(n)) out.add(n)
            }
        }
        return out
    }

    /**
     * The nokitchen flag is part of the key, after a unit-separator character, so otherwise
     * identical lines with different flags are counted separately.
     */
    private fun addedKitchenKey(l: OrderLine) = l.key + "\u001F" + l.nokitchen

    /**
     * [lines]-i departmentə görə qruplaşdırıb raner biletlərini ([runners] açıqdırsa) və etiketləri çap edir.
     * [opened] biletdə sifarişin açılma vaxtı kimi göstərilir.
     */
    suspend fun kitchenTicketsFor(lines: List<OrderLine>, orderId: String, orderType: String, table: String,
                                          waiter: String?, departmentOf: (Int) -> String?, runners: Boolean,
                                          opened: String? = null): PrintOutcome {
        // Lines with no department from either source fall into "__no_group__".
        val groups = kitchenGroups(lines, departmentOf, "__no_group__")
        // An empty line list returns NONE without calling any printer.
        if (groups.isEmpty()) return PrintOutcome.NONE
        // Raner biletləri yalnız [runners] açıq olduqda; etiketlər hər halda ayrıca çap olunur.
        val runnerResult = if (runners) PrintService.runners(
            groups, orderType, orderId, "runner"
        ) { pc, dep, ls ->
            ReceiptRenderer.runner(pc.paperMm, dep, table, orderId, waiter, ls, opened = opened)
        } else PrintOutcome.NONE
        // Labels print whether or not runners is set.
        val labelResult = PrintService.labels(groups, orderType, LabelInfo(table, orderId))
        // The two outcomes are merged with the plus operator.
        return runnerResult + labelResult
    }

    /**
     * [lines]-i departmentə görə [ReceiptLine] qruplarına böl: əvvəl [OrderLine.dept], boşdursa
     * [departmentOf], o da boşdursa [defaultDep].
     */
    fun kitchenGroups(lines: List<OrderLine>, departmentOf: (Int) -> String?,
                              defaultDep: String): Map<String, List<ReceiptLine>> {
        // A linked map keeps departments in the order their first line appears.
        val groups = linkedMapOf<String, MutableList<ReceiptLine>>()
        lines.forEach { l ->
            val dep = l.dept.trim().ifEmpty { departmentOf(l.id)?.trim().orEmpty() }.ifEmpty { defaultDep }
            // A blank note is passed as null.
            groups.getOrPut(dep) { mutableListOf() }.add(
                ReceiptLine(l.title, l.qty, l.price, note = l.note.ifBlank { null }))
        }
        return groups
    }
}

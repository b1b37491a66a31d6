/*
 * Turns each print job into one bitmap sized to the paper width. Each public function makes a
 * Painter, records drawing steps from top to bottom, then calls render. Every step takes the
 * current y position and returns the next one, so the running baseline is the only layout state
 * shared between steps. render replays the steps once to measure the height and again to draw them
 * on an image of that height. Labels come from a map passed in, with wt or tr lookups as the
 * fallback.
 */
package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.Money
import az.noqta.desktop.staff.data.remote.ReceiptDataDto
import az.noqta.desktop.staff.ui.cash.ShiftEmployees
import java.awt.BasicStroke
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Converts print jobs into bitmaps.
 *
 * Two sources: locally composed lines (precheck, shift report, runner and
 * other local jobs) and complete `ReceiptData` payloads from the backend.
 */
object ReceiptRenderer {

    // ── Public API ────────────────────────────────────────────────────────

    /** Local precheck. */
    fun precheck(
        paperMm: Int,
        venue: String,
        table: String,
        orderId: String?,
        waiter: String?,
        lines: List<ReceiptLine>,
        total: Double,
        labels: Map<String, String>,
    ): BufferedImage {
        // widthPx turns 58 mm or narrower paper into 384 px and anything wider into 576 px.
        val p = Painter(widthPx(paperMm))
        p.center(venue, 1.3f, bold = true)
        p.center(labels["title"].orEmpty(), 1.0f, bold = true)
        p.space(0.3f)
        p.row(table, now(), 0.9f)
        // The second header row appears only when there is an order id or a waiter; with a null
        // orderId and a waiter set, its left side is an empty string.
        if (orderId != null || !waiter.isNullOrBlank()) {
            p.row(orderId?.let { "#$it" }.orEmpty(), waiter.orEmpty(), 0.9f)
        }
        p.separator()
        // The line amount is computed here as price × qty, so qty 2 at 3.5 prints "7.00"; no
        // discount is applied.
        for (l in lines) p.row("${l.qty} × ${l.title}", money(l.price * l.qty))
        p.separator()
        // The total is printed as passed in and is not summed from the lines above.
        p.row(labels["total"].orEmpty(), "${money(total)} ${Money.symbol}", 1.4f, bold = true)
        p.space(0.5f)
        p.center(labels["footer"].orEmpty(), 0.8f)
        return p.render()
    }

    /** Shift report. */
    fun shiftReport(
        paperMm: Int,
        title: String,
        rows: List<List<String>>,
        empTitle: String = "",
        employees: List<List<String>> = emptyList(),
    ): BufferedImage {
        val p = Painter(widthPx(paperMm))
        p.center(title, 1.2f, bold = true)
        p.separator()
        // The first row whose value carries " = " is the total — render it between rules.
        val totalAt = rows.indexOfFirst { it.getOrNull(1)?.contains(" = ") == true }
        rows.forEachIndexed { i, r ->
            val label = r.getOrNull(0).orEmpty()
            val value = r.getOrNull(1).orEmpty()
            if (i == totalAt) {
                p.separator()
                p.text(label, 1.0f)
                p.center(value, 1.15f, bold = true)
                p.separator()
            } else {
                p.row(label, value, 0.95f)
            }
        }
        // Per-employee breakdown.
        if (employees.isNotEmpty()) {
            p.separator()
            // A blank empTitle falls back to the translated default heading.
            p.center(empTitle.ifBlank { tr("desk_emp_title") }, 1.0f, bold = true)
            for (r in employees) {
                // The second cell becomes a bold total plus optional smaller detail text; a
                // missing cell is passed on as an empty string.
                val (total, details) = ShiftEmployees.splitValue(r.getOrNull(1).orEmpty())
                p.row(r.getOrNull(0).orEmpty(), total, 0.95f, bold = true)
                if (details.isNotEmpty()) p.text(details, 0.8f)
            }
        }
        p.space(0.5f)
        return p.render()
    }

    /**
     * Renders a complete `ReceiptData` payload (logo, header, lines with
     * per-line discount, payments with given/change, fiscal block, QR, footer).
     */
    fun fromData(
        paperMm: Int,
        d: ReceiptDataDto,
        logo: BufferedImage?,
        qr: BufferedImage?,
    ): BufferedImage {
        // A missing labels map becomes empty, so every label falls back to the wt lookup.
        val l = d.labels.orEmpty()
        val p = Painter(widthPx(paperMm))
        // The logo is drawn at 55% of the paper width with its aspect ratio kept.
        logo?.let { p.image(it, 0.55f) }
        p.center(d.venue.orEmpty(), 1.3f, bold = true)
        d.header?.takeIf { it.isNotBlank() }?.lines()?.forEach { p.center(it, 0.8f) }
        p.space(0.2f)
        // Any kind other than "receipt", null included, gets the precheck title.
        p.center((if (d.kind == "receipt") label(l, "rc_title_receipt") else label(l, "rc_title_precheck")).uppercase(), 1.0f, bold = true)
        // Only an explicit true prints the number; null counts as false.
        if (d.number == true) p.row(label(l, "rc_number"), "#${d.id}", 0.9f)
        p.row(label(l, "rc_time"), d.at.orEmpty(), 0.9f)
        if (!d.table.isNullOrBlank()) p.row(label(l, "rc_table"), d.table, 0.9f)
        if (!d.waiter.isNullOrBlank()) p.row(label(l, "rc_waiter"), d.waiter, 0.9f)
        if (!d.guest.isNullOrBlank()) p.row(label(l, "rc_guest"), d.guest, 0.9f)
        if (d.order_type == "pickup" || d.order_type == "delivery") p.row(label(l, "rc_type"), label(l, "order_type_${d.order_type}"), 0.9f)
        if (d.order_type == "play" || !d.type_name.isNullOrBlank()) {
            // The type name wins when it is not blank; otherwise the payload's label is used, then
            // the tr translation.
            p.row(label(l, "rc_type"), d.type_name.takeIf { !it.isNullOrBlank() } ?: (l["order_type_play"] ?: tr("order_type_play")), 0.9f)
        }
        if (!d.play_time.isNullOrBlank()) p.row(l["rc_play_time"] ?: tr("rc_play_time"), d.play_time, 0.9f)
        if (d.order_type == "delivery" && !d.address.isNullOrBlank()) p.text(d.address, 0.9f)

        p.separator()
        for (ln in d.lines) {
            p.row(ln.title, money(ln.sum))
            // Amounts of 0.004 or less count as zero, so float remainders never print as a "−0.00"
            // discount.
            p.text("${ln.qty} × ${money(ln.price)}" +
                (if (d.show_discounts == true && ln.discount > 0.004) " · ${label(l, "rc_discount")} −${money(ln.discount)}" else ""), 0.8f)
            if (!ln.note.isNullOrBlank()) p.text("— ${ln.note}", 0.8f)
        }
        p.separator()
        if (d.show_discounts == true && d.discount > 0.004) p.row(label(l, "rc_discount"), "−${money(d.discount)}")
        if (d.service_fee > 0.004) p.row(label(l, "service_fee_label"), money(d.service_fee))
        p.row(label(l, "rc_total"), "${money(d.total)} ${Money.symbol}", 1.4f, bold = true)
        if (d.prepaid > 0.004) p.row(label(l, "rc_prepaid"), money(d.prepaid), 0.9f)
        for (pay in d.payments) {
            val name = label(l, "order_payment_method_${pay.method}")
            val codeName = if (!pay.gift_code.isNullOrBlank()) " ${pay.gift_code}" else ""
            p.row(name + codeName, money(pay.amount), 0.9f)
            // A null change prints as "0.00" next to the given amount.
            if (pay.given != null) p.row("${label(l, "pay_given")} ${money(pay.given)}", "${label(l, "pay_change")} ${money(pay.change ?: 0.0)}", 0.8f)
            if (pay.tip > 0.004) p.row(label(l, "tip_label"), money(pay.tip), 0.8f)
        }
        // With a fiscal block, its number is printed, or short_id when the number is blank.
        // Without one, receipts print a not-fiscal notice and prechecks print nothing; Unit gives
        // the elvis branch a type.
        d.fiscal?.let { f ->
            p.separator()
            p.text("${label(l, "rc_fiscal")}: ${f.number.takeIf { !it.isNullOrBlank() } ?: f.short_id.orEmpty()}", 0.8f)
            if (!f.fiscal_id.isNullOrBlank()) p.text("${label(l, "rc_fiscal_id")}: ${f.fiscal_id}", 0.75f)
        } ?: if (d.kind == "receipt") p.center(label(l, "rc_not_fiscal"), 0.75f) else Unit
        if (!d.footer.isNullOrBlank()) {
            p.separator()
            // Each footer line is centred on its own and wrapped separately.
            d.footer.lines().forEach { p.center(it, 0.85f) }
        }
        qr?.let {
            // The QR code is drawn at 42% of the width, and its hint text is placed underneath it.
            p.image(it, 0.42f)
            p.center(label(l, "rc_qr_hint"), 0.75f)
        }
        return p.render()
    }

    /** Kitchen runner ticket — large, lean. */
    fun runner(
        paperMm: Int,
        department: String,
        table: String,
        orderId: String?,
        waiter: String?,
        lines: List<ReceiptLine>,
        mark: String? = null,
        opened: String? = null,
    ): BufferedImage {
        val p = Painter(widthPx(paperMm))
        // The mark banner comes first so it stands above the department name.
        if (!mark.isNullOrBlank()) p.center("*** ${mark.uppercase()} ***", 1.5f, bold = true)
        p.center(department.uppercase(), 1.2f, bold = true)
        p.center(table, 1.5f, bold = true)
        p.row(orderId?.let { "#$it" }.orEmpty(), now(), 0.9f)
        if (!opened.isNullOrBlank()) p.row(tr("runner_opened"), opened, 0.9f)
        // The waiter goes on the left with an empty right side, so the name can use almost the
        // full width.
        if (!waiter.isNullOrBlank()) p.row(waiter, "", 0.9f)
        p.separator()
        for (l in lines) {
            // With an empty right side, only the 12 px gap is reserved, so long titles wrap across
            // nearly the whole line.
            p.row("${l.qty} × ${l.title}", "", 1.35f, bold = true)
            if (!l.note.isNullOrBlank()) p.text(l.note)
        }
        p.separator()
        return p.render()
    }

    /** Banquet ticket. */
    fun banquet(
        paperMm: Int,
        head: String,
        inDays: String,
        date: String,
        department: String,
        who: String,
        lines: List<ReceiptLine>,
        note: String?,
    ): BufferedImage {
        val p = Painter(widthPx(paperMm))
        p.center(head.uppercase(), 1.2f, bold = true)
        p.center(inDays.uppercase(), 1.9f, bold = true)
        p.center(date, 1.6f, bold = true)
        p.center(department.uppercase(), 1.0f, bold = true)
        if (who.isNotBlank()) p.center(who, 1.0f)
        p.separator()
        for (l in lines) {
            p.row("${l.qty} × ${l.title}", "", 1.35f, bold = true)
            if (!l.note.isNullOrBlank()) p.text(l.note)
        }
        p.separator()
        if (!note.isNullOrBlank()) {
            // The note is split on line breaks, and each part is wrapped on its own.
            note.lines().forEach { p.text(it, 1.0f) }
            p.separator()
        }
        return p.render()
    }

    /** One delivery stop for [routeSheet]. */
    data class RouteStop(
        val header: String,
        val address: String,
        val contact: String,
        val items: String,
        val money: String,
        val sign: String,
    )

    /** Courier route sheet with sign-off. */
    fun routeSheet(
        paperMm: Int,
        title: String,
        sub: String,
        stops: List<RouteStop>,
        empty: String,
        total: String,
        signs: List<String>,
    ): BufferedImage {
        val p = Painter(widthPx(paperMm))
        p.center(title, 1.2f, bold = true)
        p.center(sub, 0.85f)
        /**
         * With no stops, the empty message is printed, but the total row and sign lines below
         * still follow.
         */
        if (stops.isEmpty()) {
            p.separator()
            p.center(empty, 0.9f)
        }
        for (s in stops) {
            p.separator()
            p.row(s.header, "", 1.0f, bold = true)
            p.row(s.address, "", 1.05f, bold = true)
            if (s.contact.isNotBlank()) p.text(s.contact, 0.9f)
            if (s.items.isNotBlank()) p.text(s.items, 0.85f)
            p.row(s.money, "", 0.95f, bold = true)
            p.space(0.4f)
            // Space is left before the sign line so there is room to sign.
            p.text(s.sign, 0.8f) // sign-off blank
        }
        p.separator()
        p.row(total, "", 1.15f, bold = true)
        p.space(0.6f)
        for (sign in signs) {
            p.text(sign, 0.8f)
            p.space(0.4f)
        }
        return p.render()
    }

    /**
     * Test print: shows the paper width, a sample line in several scripts
     * and the current time.
     */
    fun test(paperMm: Int, name: String): BufferedImage {
        val p = Painter(widthPx(paperMm))
        p.center("Noqta", 1.5f, bold = true)
        p.center(name, 1.0f, bold = true)
        p.separator()
        p.center("Test · Тест · Sınaq — əğşıöçü", 1.0f)
        p.center(now(), 0.9f)
        p.separator()
        return p.render()
    }

    /**
     * The payload's own label wins; wt(k) is used only when the key is absent.
     */
    private fun label(l: Map<String, String>, k: String) = l[k] ?: wt(k)

    private fun widthPx(paperMm: Int) = if (paperMm <= 58) 384 else 576

    /**
     * Locale.US always gives a dot as the decimal mark and no grouping, so 1234.5 becomes
     * "1234.50".
     */
    private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

    /**
     * The time is taken when the job is rendered, not when the order was placed.
     */
    private fun now() = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date())

    // ── Text rendering ────────────────────────────────────────────────────

    /** A record of drawing ops, replayed at final size. */
    private class Painter(val width: Int) {
        // These recorded steps are replayed in order by render; each one draws and returns the
        // next y.
        private val ops = mutableListOf<(Graphics2D, Float) -> Float>()
        private val pad = 8f
        // The base font size scales with width: 576/19 ≈ 30.3 px, and 384/19 ≈ 20.2 px.
        private val base = width / 19f // fontSize ≈ 30px at 80mm

        private fun font(size: Float, bold: Boolean): Font = (if (bold) Fonts.bold else Fonts.regular).deriveFont(size)

        fun center(text: String, scale: Float = 1f, bold: Boolean = false) = add { g, y ->
            g.font = font(base * scale, bold)
            val fm = g.fontMetrics
            var yy = y
            for (l in wrap(text, fm, width - 2 * pad)) {
                // The baseline moves down before each line is drawn, by 1.25 × the font size; at
                // scale 1 on 576 px that is about 37.9 px.
                yy += g.font.size2D * 1.25f
                // Each line is centred using its own measured width.
                g.drawString(l, (width - fm.stringWidth(l)) / 2f, yy)
            }
            yy
        }

        fun row(left: String, right: String, scale: Float = 1f, bold: Boolean = false) = add { g, y ->
            g.font = font(base * scale, bold)
            val fm = g.fontMetrics
            // Space is reserved for the right text plus a 12 px gap. The right text is drawn only
            // on the first wrapped line of the left text.
            val rw = fm.stringWidth(right) + 12f
            var yy = y
            wrap(left, fm, width - 2 * pad - rw).forEachIndexed { i, l ->
                yy += g.font.size2D * 1.25f
                g.drawString(l, pad, yy)
                if (i == 0) g.drawString(right, width - pad - fm.stringWidth(right), yy)
            }
            yy
        }

        fun text(text: String, scale: Float = 0.85f) = add { g, y ->
            g.font = font(base * scale, false)
            var yy = y
            val fm = g.fontMetrics
            // Text is indented 16 px, wrapped to the narrower width, and always drawn in the
            // regular font.
            wrap(text, fm, width - 2 * pad - 16f).forEach { l ->
                yy += g.font.size2D * 1.25f
                g.drawString(l, pad + 16f, yy)
            }
            yy
        }

        fun separator() = add { g, y ->
            val yy = y + base * 0.6f
            g.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(8f, 6f), 0f)
            g.drawLine(pad.toInt(), yy.toInt(), (width - pad).toInt(), yy.toInt())
            yy + base * 0.3f
        }

        fun space(lines: Float = 1f) = add { _, y -> y + base * lines }

        fun image(img: BufferedImage, frac: Float) = add { g, y ->
            val w = width * frac
            // Height scales with the width, so a 200×100 image at 0.55 on 576 px is drawn at
            // 316.8×158.4.
            val h = img.height * (w / img.width)
            g.drawImage(img, ((width - w) / 2f).toInt(), (y + base * 0.4f).toInt(), w.toInt(), h.toInt(), null)
            y + base * 0.4f + h
        }

        private fun add(op: (Graphics2D, Float) -> Float) { ops += op }

        /** Render the recorded ops twice: measure the height, then draw. */
        fun render(): BufferedImage {
            fun run(g: Graphics2D): Float {
                var y = 0f
                for (op in ops) y = op(g, y)
                return y
            }
            // The 10 px probe image only supplies graphics for font metrics; drawing past its edge
            // does not affect the measured y.
            val probe = newImage(width, 10).second
            val h = run(probe)
            probe.dispose()
            // Two base heights are added as a bottom margin, and the value is truncated to whole
            // pixels.
            val (img, g) = newImage(width, (h + base * 2).toInt())
            // The second pass replays the same steps and sets the fonts again, so lines land where
            // the measuring pass put them.
            run(g)
            g.dispose()
            return img
        }
    }
}

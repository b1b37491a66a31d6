package az.noqta.desktop.staff.printing

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream

/**
 * High-level printing actions, routed by printer ROLES (multi-printer):
 *
 *  - [runners] → kitchen tickets per department.
 *  - [labels]  → per-item drink/pastry labels (qty 5 → 5 separate labels).
 *  - [test]    → test print to one printer.
 *  - [printBitmapTo]/[printBitmapToAll] → render a bitmap per target printer
 *    (so each paper width renders natively) via the caller's render lambda.
 */
object PrintService {

    /** Bitmap → TSPL or ESC/POS bytes for [printer], by its language. */
    fun encode(printer: PrinterConfig, bmp: BufferedImage): ByteArray =
        if (printer.lang == "tspl") {
            // Label size in millimetres is passed through, since TSPL jobs carry their own label
            // dimensions.
            Tspl.encode(bmp, printer.labelWmm, printer.labelHmm)
        } else {
            // Every language other than the exact string "tspl" falls back to ESC/POS.
            EscPos.encode(bmp)
        }

    /** Enqueue [copies] independent jobs for ONE [printer] (never mixed). */
    suspend fun printBitmapTo(
        printer: PrinterConfig,
        kind: String = "receipt",
        orderId: String? = null,
        copies: Int = 1,
        render: (PrinterConfig) -> BufferedImage,
    ): PrintOutcome {
        // Copies are clamped to 1..5, so zero or negative still prints once and large requests
        // print five.
        val tasks = (1..copies.coerceIn(1, 5)).map { i ->
            PrintTask(printer, kind, orderId) { cfg -> encode(cfg, render(cfg)) }
        }
        return PrintJobs.execute(1, tasks)
    }

    /** [copies] independent jobs per printer in [printers] (never mixed). */
    suspend fun printBitmapToAll(
        printers: List<PrinterConfig>,
        kind: String,
        orderId: String? = null,
        copies: Int = 1,
        render: (PrinterConfig) -> BufferedImage,
    ): PrintOutcome {
        val tasks = printers.flatMap { cfg ->
            (1..copies.coerceIn(1, 5)).map {
                // Each copy renders from the printer it is run with, so width and language follow
                // that printer rather than a shared image.
                PrintTask(cfg, kind, orderId) { p -> encode(p, render(p)) }
            }
        }
        // Printers with no copies clamp still produce one task each; an empty printer list gives
        // no tasks.
        return PrintJobs.execute(printers.size, tasks)
    }

    /** Test print: one job to this printer, rendered in ITS language. */
    suspend fun test(printer: PrinterConfig): PrintOutcome =
        printBitmapTo(printer, kind = "test") { cfg ->
            if (cfg.labels || cfg.lang == "tspl") {
                LabelRenderer.test(cfg.labelWmm, cfg.labelHmm, cfg.name)
            } else {
                ReceiptRenderer.test(cfg.paperMm, cfg.name)
            }
        }

    /**
     * Drink/pastry labels: each label printer taking [orderType] gets the lines
     * of its groups, one label per quantity (at most 200 per job).
     */
    suspend fun labels(
        linesByDepartment: Map<String, List<ReceiptLine>>,
        orderType: String?,
        info: LabelInfo,
    ): PrintOutcome {
        val printers = PrinterStore.load()
            .filter { it.labels && it.takes(orderType) }
        val tasks = printers.mapNotNull { cfg ->
            val lines = linesByDepartment.filterKeys { cfg.takesGroup(it) }.values.flatten()
            // A label printer whose groups have no lines gets no job at all, so it is not counted
            // in the execute total.
            if (lines.isEmpty()) return@mapNotNull null
            PrintTask(cfg, "label", info.orderId) { p ->
                val total = lines.sumOf { it.qty.coerceAtLeast(0) }.coerceAtMost(200)
                val out = ByteArrayOutputStream()
                var n = 0
                for (line in lines) {
                    // A zero or negative quantity gives an empty range and prints nothing for that
                    // line.
                    for (q in 1..line.qty.coerceAtLeast(0)) {
                        // Stops at the cap across all lines, so label numbering runs 1..total even
                        // when the quantities sum past 200.
                        if (n >= total) break
                        n++
                        out.write(
                            encode(
                                p,
                                LabelRenderer.label(
                                    p.labelWmm,
                                    p.labelHmm,
                                    info,
                                    line.title,
                                    line.note,
                                    n,
                                    total
                                ),
                            ),
                        )
                    }
                }
                out.toByteArray()
            }
        }
        return PrintJobs.execute(tasks.size, tasks)
    }

    /** Pre-check/bill to every precheck printer for [orderType]. */
    suspend fun precheck(
        orderType: String?,
        copies: Int = 1,
        orderId: String? = null,
        kind: String = "precheck",
        render: (PrinterConfig) -> BufferedImage,
    ): PrintOutcome {
        val targets = PrinterStore.load().filter { it.precheck && it.takes(orderType) }
        return printBitmapToAll(targets, kind, orderId, copies, render)
    }

    /**
     * Kitchen tickets: one ticket per department for each runner printer
     * taking that department (never interleaved).
     */
    suspend fun runners(
        linesByDepartment: Map<String, List<ReceiptLine>>,
        orderType: String? = null,
        orderId: String? = null,
        kind: String = "runner",
        render: (PrinterConfig, String, List<ReceiptLine>) -> BufferedImage,
    ): PrintOutcome {
        // Label printers are excluded here, so a printer marked both runner and labels only prints
        // labels.
        val printers = PrinterStore.load()
            .filter { it.runner && !it.labels && it.takes(orderType) }
        // Build (printer, group, lines) targets, each a job for its OWN printer.
        val tasks = printers.flatMap { cfg ->
            linesByDepartment.filterKeys { cfg.takesGroup(it) }
                .filterValues { it.isNotEmpty() }
                .map { (group, lines) ->
                    PrintTask(cfg, kind, orderId) { p ->
                        encode(p, render(p, MenuGroup.ticketTitle(group), lines))
                    }
                }
        }
        // The first argument counts distinct printers, not jobs: one printer taking three
        // departments yields three tasks but counts once.
        val total = tasks.map { it.printer.id }.distinct().size
        return PrintJobs.execute(total, tasks)
    }
}

package az.noqta.desktop.staff.printing

/**
 * The result of printing one order's whole batch of jobs: how many printers took
 * part and which jobs failed.
 */
data class PrintOutcome(val printers: Int, val failures: List<PrintFailure>) {
    val ok: Boolean get() = failures.isEmpty()

    /** The first failure as a short sentence, or null. */
    val firstError: String?
        get() {
            val f = failures.firstOrNull() ?: return null
            // A printer with a blank name is shown by its address instead.
            val name = f.task.printer.name.ifBlank { f.task.printer.address }
            return "$name: ${f.error}"
        }

    /**
     * Combining outcomes adds printer counts and keeps failures in order, so firstError stays the
     * earliest failure.
     */
    operator fun plus(other: PrintOutcome): PrintOutcome =
        PrintOutcome(printers + other.printers, failures + other.failures)

    companion object {
        // The identity for plus: no printers, no failures, and ok.
        val NONE: PrintOutcome = PrintOutcome(0, emptyList())
    }
}

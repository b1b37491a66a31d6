package az.noqta.desktop.staff.printing

/** One print job: [bytes] for [printer]. */
class PrintTask(
    val printer: PrinterConfig,
    val kind: String,
    val orderId: String?,
    val bytes: (PrinterConfig) -> ByteArray,
) {
    /**
     * Only the printer changes; kind, order and byte builder are kept, and the builder receives
     * whatever printer it is called with.
     */
    fun withPrinter(p: PrinterConfig) = PrintTask(p, kind, orderId, bytes)
}

/*
 * Declares a closed set of cases; twelve are singletons and six are data classes carrying a
 * method, id, order line, nullable part or flag, so callers can match them exhaustively.
 */
package az.noqta.desktop.sections.pos

internal sealed class PD {
    /**
     * Pay() equals Pay("") because method defaults to empty.
     */
    data class Pay(val method: String = "") : PD()
    data class Receipt(val id: String) : PD()
    data object Qr : PD()
    data object Details : PD()
    data object Discount : PD()
    data object Transfer : PD()
    data object Guest : PD()
    data object Guests : PD()
    data class Shift(val part: PendingPart?, val method: String) : PD()
    data class Cancel(val line: OrderLine) : PD()
    data class LineDisc(val line: OrderLine) : PD()
    data object Return : PD()
    data object Waiter : PD()
    data object Editor : PD()
    data object Delete : PD()
    data class Void(val last: Boolean) : PD()
    data object ChangeTable : PD()
    data object Refund : PD()
}

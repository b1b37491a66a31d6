/*
 * A closed set of sheets: Edit allows a null SPO, Receive needs one, and the others carry nothing.
 */
package az.noqta.desktop.sections.stock

internal sealed class PoSheet {
    data class Edit(val po: SPO?) : PoSheet()
    data class Receive(val po: SPO) : PoSheet()
    data object Auto : PoSheet()
    data object Import : PoSheet()
    data object Photo : PoSheet()
}

/*
 * Pairs a label with a Double value and display text.
 */
package az.noqta.desktop.sections.stats

data class SBar(val label: String, val value: Double, val text: String) {
    constructor(label: String, value: Int, text: String) : this(label, value.toDouble(), text)
}

/*
 * Holds one labelled row whose string-keyed numbers are drawn in one PStyle.
 */
package az.noqta.desktop.sections.finance

internal class PRow(
    val label: String,
    val values: Map<String, Double>,
    val style: PStyle,
)

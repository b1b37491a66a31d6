/*
 * Lists the eight display styles that a PRow can carry.
 */
package az.noqta.desktop.sections.finance

internal enum class PStyle { Plain, Sub, Sum, Total, Pct, Head, Ref, RefN }

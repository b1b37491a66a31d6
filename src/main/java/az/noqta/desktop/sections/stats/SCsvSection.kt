/*
 * Holds a titled table as header names and rows of string cells.
 */
package az.noqta.desktop.sections.stats

data class SCsvSection(val title: String, val headers: List<String>, val rows: List<List<String>>)

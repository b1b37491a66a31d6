/*
 * Holds one finance article's identifiers, kind, name and standard and archived flags, all
 * immutable.
 */
package az.noqta.desktop.sections.finance

internal class FinArticle(val key: String, val kind: String, val name: String, val std: Boolean, val archived: Boolean, val id: Int)

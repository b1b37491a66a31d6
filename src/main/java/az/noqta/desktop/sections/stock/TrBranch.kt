/*
 * Groups a branch's id and title with its warehouses.
 */
package az.noqta.desktop.sections.stock

internal data class TrBranch(val id: Int, val title: String, val warehouses: List<SWh>)

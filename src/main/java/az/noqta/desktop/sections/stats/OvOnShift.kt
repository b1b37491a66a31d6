/*
 * Holds one on-shift employee: ids, name, start text and hours.
 */
package az.noqta.desktop.sections.stats

data class OvOnShift(
  val employeeId: Int,
  val name: String,
  val branchId: Int,
  val since: String,
  val hours: Double,
)

/*
 * Carries a cash report: a title, table rows as string lists, text, and totals split into cash,
 * card and online.
 */
package az.noqta.desktop.staff.data.remote

data class CashReportDto(
    val id: Int = 0,
    val title: String = "",
    val rows: List<List<String>> = emptyList(),
    val text: String = "",
    val total: Double = 0.0,
    val cash: Double = 0.0,
    val card: Double = 0.0,
    val online: Double = 0.0,
    val message: String? = null,
    val employees_title: String? = null,
    val employees: List<List<String>>? = null
)

package az.noqta.desktop.sections.finance

/**
 * P&L data: the months, the lines per item per month, the other income
 * and expense rows, and the canAll flag.
 */
internal class PnlData(
    val months: List<String>,
    val lines: Map<String, Map<String, Double>>,
    val otherIncome: List<Pair<String, Map<String, Double>>>,
    val expenses: List<Pair<String, Map<String, Double>>>,
    val canAll: Boolean,
)

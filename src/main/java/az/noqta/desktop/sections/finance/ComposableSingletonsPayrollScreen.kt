/*
 * Holds the cell renderer for the payout table. For each payout row and column index, it shows the
 * date, name, amount, method label or the person in the by field.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable

import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

object ComposableSingletonsPayrollScreen {
  // Renders the cell of column c for one payout row.
  internal val lambda1447950424: @Composable (JsonObject, Int) -> Unit =
      @Composable { p: JsonObject, c: Int ->
    when (c) {
      0 -> FinText(DDate.show(p.s("at"), true))
      1 -> FinText(p.s("name"))
      2 -> FinNum(finMoney(p.d("amount")))
      // Any method other than "cash" is labelled as bank.
      3 -> FinText(wt(if (p.s("method") == "cash") "pr_method_cash" else "pr_method_bank"))
      else -> FinText(p.s("by"), color = NQ.gray)
    }
  }
}

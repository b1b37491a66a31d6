package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

/**
 * Column indices 0 to 3 are fixed; every index from 4 upward renders the by field in gray.
 */
object ComposableSingletonsPayrollScreen {
  // Renders the cell of column c for one payout row.
  internal val lambda1447950424: Function4<JsonObject, Int, Composer, Int, Unit> =
      composableLambdaInstance(
      1447950424,
      false
    ) @Composable { p: JsonObject, c: Int ->
    when (c) {
      0 -> FinText(text = DDate.show(p.s("at"), hasTime = true))
      1 -> FinText(text = p.s("name"))
      2 -> FinNum(text = finMoney(p.d("amount")))
      // Any method other than cash, including a missing one, is labeled as bank.
      3 -> FinText(text = wt(if (p.s("method") == "cash") "pr_method_cash" else "pr_method_bank"))
      else -> FinText(text = p.s("by"), color = NQ.gray)
    }
  } as Function4<JsonObject, Int, Composer, Int, Unit>
}

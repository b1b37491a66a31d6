/*
 * Renders the loaded Staff Meals pane inside a column: a row of six KPI tiles built from the
 * ledger's totals, a settings card, an optional money-out card, and then the employee and journal
 * tables. The mutable states and the reload callback are handed by reference to the child
 * closures, which do the editing and saving. This class only arranges the sections in a fixed
 * order, picks tile colors, and decides what is visible. Each table is replaced by a hint when its
 * list is empty.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope

/** Loaded branch: KPIs, settings, money-out group, employee + journal tables. */
internal class StaffMealsDetails(
  private val l: Ledger,
  private val empHeaders: List<String>,
  private val jHeaders: List<String>,
  private val scope: CoroutineScope,
  private val bid: Int,
  private val reload: () -> Unit,
  private val limitState: MutableState<String>,
  private val savingLimitState: MutableState<Boolean>,
  private val whoState: MutableState<Int>,
  private val opState: MutableState<String>,
  private val amountState: MutableState<String>,
  private val noteState: MutableState<String>,
  private val payingState: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(
    columnScope: ColumnScope,
  ) {
    // Totals are read once here and shared by all six tiles.
    val t = l.totals
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Every tile gets weight 1f, so the six tiles split the row width equally.
      DKpi(wt("sm_t_meals"), i(t, "meals").toString(), Modifier.weight(1f))
      DKpi(wt("sm_t_cost"), moneyAzn(d(t, "meal_cost")), Modifier.weight(1f))
      // The value shows amber only when it is above zero; zero or a negative amount stays black.
      DKpi(
        wt("sm_t_over"),
        moneyAzn(d(t, "meal_debt")),
        Modifier.weight(1f),
        valueColor = if (d(t, "meal_debt") > 0) NQ.amberText else NQ.black,
      )
      DKpi(wt("sm_t_advances"), moneyAzn(d(t, "advances")), Modifier.weight(1f))
      // The repaid tile turns teal and the debt tile turns red under the same above-zero test;
      // otherwise both stay black.
      DKpi(
        wt("sm_t_repaid"),
        moneyAzn(d(t, "repaid")),
        Modifier.weight(1f),
        valueColor = if (d(t, "repaid") > 0) NQ.tealDark else NQ.black,
      )
      DKpi(
        wt("sm_t_debt"),
        moneyAzn(d(t, "debt")),
        Modifier.weight(1f),
        valueColor = if (d(t, "debt") > 0) NQ.red else NQ.black,
      )
    }
    // The settings card is always shown and gets the limit text and saving flag to edit.
    DCard(
      Modifier.fillMaxWidth(),
      pad = 16.dp,
      content = { StaffMealsScreenStaffMealsScreenClosure4x1x1x2(l, scope, bid, reload, limitState, savingLimitState)(this) },
    )
    // Both conditions must hold, so even with canPay set, an empty employee list hides the money
    // card.
    if (l.canPay && l.employees.isNotEmpty()) {
      DCard(
        Modifier.fillMaxWidth(),
        pad = 16.dp,
        title = wt("sm_money_title"),
        content = {
          StaffMealsScreenStaffMealsScreenClosure4x1x1x3(
            l,
            scope,
            bid,
            reload,
            whoState,
            opState,
            amountState,
            noteState,
            payingState,
          )(this)
        },
      )
    }
    AccTitle(wt("sm_by_employee"))
    if (l.employees.isEmpty()) {
      AccHint(wt("sm_none"))
    } else {
      // The first header takes a 1.8f non-numeric column, and all later headers are numeric.
      // Because idx counts within the list after drop(1), idx 2 is the fourth header. For example,
      // with headers [Name, A, B, C, D], column C gets 1.4f. empHeaders must not be empty, or
      // index 0 throws.
      val cols =
        listOf(AccCol(empHeaders[0], weight = 1.8f)) +
          empHeaders
            .drop(1)
            .mapIndexed { idx, h -> AccCol(h, weight = if (idx == 2) 1.4f else 1f, num = true) }
      AccTableCard { StaffMealsScreenStaffMealsScreenClosure4x1x1x4(cols, l)(this) }
    }
    AccTitle(wt("sm_journal"))
    if (l.journal.isEmpty()) {
      AccHint(wt("sm_journal_none"))
    } else {
      // jHeaders needs at least seven entries or indexing throws. Headers 3 and 4 (zero-based) are
      // numeric, and header 5 adds a 16.dp gap before it.
      val cols =
        listOf(
          AccCol(jHeaders[0], 1.2f),
          AccCol(jHeaders[1], 1.3f),
          AccCol(jHeaders[2], 1.5f),
          AccCol(jHeaders[3], 1f, num = true),
          AccCol(jHeaders[4], 1f, num = true),
          AccCol(jHeaders[5], 1.5f, gap = 16.dp),
          AccCol(jHeaders[6], 1.1f),
        )
      AccTableCard { StaffMealsScreenStaffMealsScreenClosure4x1x1x5(cols, l)(this) }
    }
  }
}

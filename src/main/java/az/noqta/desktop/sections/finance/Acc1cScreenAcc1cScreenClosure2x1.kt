/*
 * Renders the body of the 1C export screen in a column: an optional company card, a row of period,
 * branch and action controls, summary tiles, and a help card. Shared MutableState objects link the
 * parts. Period and the all-branches flag go to each launched action, busy gates the buttons and
 * spinner, and data holds the loaded result that the tiles read. Each action runs as a coroutine
 * in the supplied scope.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 1C export screen body: company card, period/branch controls, preview/Excel/XML buttons and summary tiles. */
internal class Acc1cScreenAcc1cScreenClosure2x1(
    private val company: MutableState<JsonObject?>,
    private val scope: CoroutineScope,
    private val compName: MutableState<String>,
    private val compVoen: MutableState<String>,
    private val bid: Int,
    private val period: MutableState<DPeriod>,
    private val data: MutableState<JsonObject?>,
    private val all: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

  @Composable
  override fun invoke(p1: ColumnScope) {
    // The company card appears only when company holds an object; while it is null, nothing takes
    // its place.
    if (company.value != null) FinCard(wt("acc_company_h")) {
      Acc1cScreenAcc1cScreenClosure2x1x1(scope, compName, compVoen).invoke(this)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
      FinLabeled(wt("acc_from") + " – " + wt("acc_to")) { Acc1cScreenAcc1cScreenClosure2x1x2x1(period, data)() }
      // Changing the branch scope also sets data to null, so the summary tiles disappear until
      // data is loaded again and figures from the other scope are not left on screen.
      DPicker(wt("acc_c_branch"),
              listOf(false to wt("acc_this_branch"), true to wt("acc_all_branches")), all.value,
              { all.value = it; data.value = null }, width = 200.dp)
      // All three action buttons are active only while busy is false, and each launches its work
      // in scope with bid and the current branch and period states.
      DButton(wt("acc_preview"), Icons.Outlined.Visibility, active = !busy.value) {
        scope.launch(block = Acc1cScreenAcc1cScreenClosure2x1x2x3x1x1(busy, bid, all, period, data))
      }
      DButton("Excel", Icons.Outlined.FileDownload, BtnKind.Primary, active = !busy.value) {
        scope.launch { xlsxExport(busy, bid, all, period, data) }
      }
      DButton("XML 1C", Icons.Outlined.FileDownload, BtnKind.Primary, active = !busy.value) {
        scope.launch { xmlExport(busy, bid, all, period) }
      }
      if (busy.value) Box(Modifier.height(h), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(18.dp), color = NQ.tealDark, strokeWidth = 2.dp)
      }
    }

    val s = data.value?.o("summary")
    if (s != null) {
      // TILES is split into rows of at most five, each tile taking an equal share of its row; for
      // example, 12 entries give rows of 5, 5 and 2.
      TILES
          .chunked(5)
          .forEach { chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
              // Each entry pairs a key, which also forms the label id acc_s_<key>, with a flag
              // that chooses finMoney formatting over a plain integer string.
              chunk.forEach { (k, money) ->
                DKpi(wt("acc_s_$k"), if (money) finMoney(s.d(k)) else s.i(k).toString(), Modifier.weight(1f))
              }
            }
          }
    }

    // The help card is drawn on every pass, whether or not data is loaded.
    FinCard(wt("acc_help_h")) { Acc1cHelpCardContent() }
  }
}

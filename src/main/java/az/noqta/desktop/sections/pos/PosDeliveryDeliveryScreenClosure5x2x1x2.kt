/*
 * Shows one row per entry of the "cash" array, with the courier name, the amount in AZN and the
 * order count. When the "can_handin" flag is true, each row also gets a counted-amount input and a
 * hand-in button. Typed values live in the shared counted map, keyed by courier_eid. The button
 * reads that value, sets busy and launches a coroutine block with bid, eid, the amount and the
 * shared states.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.num
import com.google.gson.JsonObject
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cash on hand per courier; when allowed, the counted amount can be handed in. */
internal class PosDeliveryDeliveryScreenClosure5x2x1x2(
  private val data: JsonObject,
  private val scope: CoroutineScope,
  private val bid: Int,
  private val state: MutableState<Loadable<JsonObject>>,
  private val counted: MutableState<Map<Int, String>>,
  private val busy: MutableState<Boolean>,
  private val now: MutableState<LocalDateTime>,
  private val sel: MutableState<Set<String>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

  @Composable
  override fun invoke(card: ColumnScope) {
    val cash = os(data, "cash")
    // An empty list skips the loop below, so this hint is then the only content.
    if (cash.isEmpty()) PosHint(wt("dlv_cash_none"))
    for (c in cash) {
      val eid = i(c, "courier_eid")
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text(
          s(c, "name").ifBlank { "—" },
          style = inter(13.sp, FontWeight.SemiBold, NQ.Black),
          modifier = Modifier.widthIn(min = 160.dp),
        )
        Text(
          "${moneyAzn(d(c, "amount"))} · ${a(c, "orders").size()} ${wt("dlv_rs_orders")}",
          style = inter(13.sp, color = NQ.Text2),
          modifier = Modifier.weight(1f),
        )
        if (b(data, "can_handin")) {
          // With no entry for this courier in counted, the input shows the listed amount formatted
          // by fmt2. An untouched field therefore hands in exactly that amount.
          val v = counted.value[eid] ?: fmt2(d(c, "amount"))
          // Input passes through decimalFilter first. Adding the pair builds a new map that
          // replaces only this courier's entry, so the other couriers' typed values are kept.
          val onCounted: (String) -> Unit = remember(eid) {
            {
              counted.value = counted.value +
                (eid to decimalFilter(it))
            }
          }
          DInput(
            value = v, onChange = onCounted,
            modifier = Modifier.width(120.dp), placeholder = wt("dlv_handin_counted"),
            numeric = true,
          )
          val onHandIn: () -> Unit = remember(eid, c, scope, bid, state) {
            {
              // An unparsable amount counts as negative and is rejected.
              val cv = num(counted.value[eid] ?: fmt2(d(c, "amount"))) ?: -1.0
              // Zero passes this check, because only values below zero are rejected.
              if (cv < 0.0) Toast.show(wt("dlv_handin_nothing"))
              else {
                // Setting busy before launching disables every hand-in button at once. The
                // launched block receives busy, counted, now, state and sel.
                busy.value = true
                scope.launch(
                  block = PosDeliveryDeliveryScreenClosure5x2x1x2x1x1x3x1x1(
                    bid, eid, cv, busy, counted, now, state, sel
                  )
                )
              }
            }
          }
          // Disabled while busy is true, so taps during a running hand-in are ignored.
          DButton(wt("dlv_handin"), Icons.Outlined.MoveToInbox, BtnKind.Primary,
            enabled = !busy.value, onClick = onHandIn)
        }
      }
      // Drawn after every courier row, including the last one.
      HorizontalDivider(color = NQ.Border)
    }
  }
}

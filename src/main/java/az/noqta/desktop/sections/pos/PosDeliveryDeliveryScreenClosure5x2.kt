/*
 * Puts the delivery screen body for the loaded JsonObject inside a DScroll container. The same
 * scope, bid and MutableState holders it was given are passed on unchanged, so the content shares
 * and updates this screen's state directly.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

/** Delivery screen body for the loaded data, inside a scroll container. */
internal class PosDeliveryDeliveryScreenClosure5x2(
  private val scope: CoroutineScope,
  private val bid: Int,
  private val state: MutableState<Loadable<JsonObject>>,
  private val sel: MutableState<Set<String>>,
  private val now: MutableState<LocalDateTime>,
  private val busy: MutableState<Boolean>,
  private val period: MutableState<DPeriod>,
  private val report: MutableState<JsonObject?>,
  private val payAsk: MutableState<DlvOrder?>,
  private val failFor: MutableState<DlvOrder?>,
  private val counted: MutableState<Map<Int, String>>,
) : ComposableBridge1(), @Composable (JsonObject) -> Unit {

  @Composable
  override fun invoke(data: JsonObject) {
    // The content object is rebuilt with the current data on each recomposition, so the scrolled
    // body always shows the latest loaded JsonObject.
    DScroll(
      content = PosDeliveryDeliveryScreenClosure5x2x1(
        data, scope, bid, state, sel, now, busy, period, report, payAsk, failFor, counted
      )
    )
  }
}

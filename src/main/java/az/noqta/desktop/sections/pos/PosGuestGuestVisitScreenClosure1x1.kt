/*
 * Fills the guest visit screen's scroll column with one full-width card, handing the card's
 * content the same coroutine scope, branch id and shared state holders this class received.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import az.noqta.desktop.ui.kit.DCard

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

// Scroll content of the guest visit screen: the visit form inside a full-width card.
internal class PosGuestGuestVisitScreenClosure1x1(
  private val scope: CoroutineScope,
  private val bid: Int,
  private val phone: MutableState<String>,
  private val name: MutableState<String>,
  private val amount: MutableState<String>,
  private val points: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val stamp: MutableState<Boolean>,
  private val last: MutableState<JsonObject?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
  /**
   * The column scope argument is not used; the card is the only child emitted.
   */
  @Composable
  override fun invoke(column: ColumnScope) {
    // All ten constructor values are passed through unchanged and in the same order, so the
    // content shares the caller's state holders.
    DCard(
      modifier = Modifier.fillMaxWidth(),
      content = PosGuestGuestVisitScreenClosure1x1x1(scope, bid, phone, name, amount, points, busy, error, stamp, last)
    )
  }
}

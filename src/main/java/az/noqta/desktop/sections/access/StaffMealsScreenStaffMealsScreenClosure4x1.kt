/*
 * Wraps the Staff Meals pane as a composable that takes a JsonElement and ignores it. When the
 * ledger is null it emits nothing at all. Otherwise it places StaffMealsDetails inside a DScroll
 * and forwards every other constructor argument unchanged along with the non-null ledger.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

/** Whole-pane layout for Staff Meals (KPIs, settings, payments, tables); shows nothing until the ledger is loaded. */
internal class StaffMealsScreenStaffMealsScreenClosure4x1(
  private val ledger: Ledger?,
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
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
  @Composable
  override fun invoke(
    unused: JsonElement,
  ) {
    // A null ledger returns before DScroll is called, so not even an empty scroll container
    // appears until data arrives.
    val l = ledger ?: return
    // The content lambda's receiver is passed as the ColumnScope that StaffMealsDetails.invoke
    // expects.
    DScroll(
      content = {
        StaffMealsDetails(
          l,
          empHeaders,
          jHeaders,
          scope,
          bid,
          reload,
          limitState,
          savingLimitState,
          whoState,
          opState,
          amountState,
          noteState,
          payingState,
        )(this)
      },
    )
  }
}

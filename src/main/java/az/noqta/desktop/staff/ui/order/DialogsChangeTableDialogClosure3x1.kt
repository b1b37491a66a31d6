/*
 * Shows one pill per table name and, when one is clicked, transfers all of the order's items to
 * that table through repo.orderTransfer in a coroutine on scope. The sending flag guards the
 * transfer: it is set before launching and disables every pill, so a second click cannot start a
 * parallel transfer. On success only onDone runs, while an error stores its message and clears
 * sending so another table can be tried.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.Pill

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DialogsChangeTableDialogClosure3x1(
  private val list: List<String>,
  private val scope: CoroutineScope,
  private val order: OrderDto,
  private val repo: Repository,
  private val onDone: () -> Unit,
  private val sending: MutableState<Boolean>,
  private val error: MutableState<String?>
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(p1: FlowRowScope) {
    list.forEach { name ->
          Pill(label = name, selected = false, onClick = {
            if (!changeTableSending(sending)) {
              setChangeTableSending(sending, true)
              setChangeTableError(error, null)
              scope.launch {
                val itemsJson =
                  Gson().toJson(order.items.map {
                    // A null note is sent as an empty string, so an item with note null and qty 2
                    // becomes {"title": …, "note": "", "qty": 2}.
                    mapOf("title" to it.title, "note" to (it.note ?: ""), "qty" to it.qty)
                  })
                when (val res = repo.orderTransfer(order.id, itemsJson, null, name)) {
                  is ApiResult.Success -> onDone()
                  is ApiResult.Error -> {
                    setChangeTableError(error, res.message)
                    // Sending is reset only on error; after success it stays true.
                    setChangeTableSending(sending, false)
                  }
                }
              }
            }
          }, enabled = !changeTableSending(sending), minWidth = 52.dp)
        }
  }
}

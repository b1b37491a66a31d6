/*
 * Lists the tables as chips, and clicking one transfers the whole order to that table. The click
 * checks busy, clears the error, and then launches a coroutine on the given scope. That coroutine
 * copies the order lines into the payload and posts it. Success shows a toast and calls onDone,
 * while failure shows the message and clears busy.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Masa siyahısı — seçilən masaya sifarişi köçürür. */
internal class PosOrderDialogsChangeTableSheetClosure3x1(
    private val list: List<String>, private val scope: CoroutineScope, private val order: Order,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>, private val error: MutableState<String?>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        list.forEach { table ->
            // Klik lambdası yadda saxlanılır ki, hər rekompozisiyada yenidən yaradılmasın.
            PosChoice(table, selected = false, onClick = remember(scope, order, table, onDone) { click@{
                // Clicks are ignored while a request is running, so a double click sends only one
                // transfer.
                if (busy.value) return@click
                busy.value = true; error.value = null
            scope.launch {
                // Each line keeps only its title, note and qty, so a two-line order sends two such
                // maps.
                val lines = order.items.map {
                        mapOf<String, Any?>(
                            "title" to it.title,
                            "note" to it.note,
                            "qty" to it.qty,
                        )
                    }
                    val body = mapOf<String, Any?>("id" to order.id, "table" to table, "lines" to jsonOf(lines))
                    when (val r = Api.post("panel/order-transfer", body)) {
                        is ApiResult.Ok -> { Toast.show(tr("transfer_done")); onDone() }
                        is ApiResult.Err -> { error.value = r.message; busy.value = false }
                    }
                }
            } })
        }
    }
}

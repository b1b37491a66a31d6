/*
 * Composable closure for the transfers screen's scrollable body. It ignores its JSON argument and
 * passes every list, the coroutine scope, the reload callback and the three dialog states to the
 * inner content closure inside DScroll.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DScroll
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope

internal class TransfersTransfersScreenClosure4x1(
    private val others: List<TrBranch>,
    private val incoming: List<Transfer>,
    private val outgoing: List<Transfer>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val confirmDelegate: MutableState<SConfirmReq?>,
    private val formDelegate: MutableState<Pair<Boolean, Transfer?>?>,
    private val receiveDelegate: MutableState<Transfer?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(unused: JsonElement) {
        // The confirm, form and receive states are passed as MutableState holders, not as their
        // current values.
        DScroll(
            content = TransfersTransfersScreenClosure4x1x1(
                others, incoming, outgoing, scope, reload, confirmDelegate, formDelegate, receiveDelegate
            )
        )
    }
}

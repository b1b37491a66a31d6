package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge0
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Same optional date binding, used by the purchase-order receive form.
 */
internal class PurchaseOrdersPoReceiveFormClosure3x1x2(
    private val invDate: MutableState<LocalDate?>,
) : ComposableBridge0(), @Composable (() -> Unit) { @Composable override fun invoke() { SOptDate(poReceiveInvDate(invDate), { setPoReceiveInvDate(invDate, it) }) } }

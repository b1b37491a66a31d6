package az.noqta.desktop.sections.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Same optional date binding, used by the purchase-order receive form.
 */
internal class PurchaseOrdersPoReceiveFormClosure3x1x2(
    private val invDate: MutableState<LocalDate?>,
) : @Composable (() -> Unit) { @Composable override fun invoke() { SOptDate(poReceiveInvDate(invDate), { setPoReceiveInvDate(invDate, it) }) } }

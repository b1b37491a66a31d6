/*
 * Renders the invoice-import sheet's optional date picker as a composable function object.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * The picker reads the date through invoiceImportInvDate and writes each pick, possibly null, back
 * into the shared invDate holder.
 */
internal class PurchaseOrdersInvoiceImportSheetClosure3x1x6(
    private val invDate: MutableState<LocalDate?>,
) : az.noqta.desktop.ui.kit.ComposableBridge0(), @Composable () -> Unit { @Composable override fun invoke() { SOptDate(invoiceImportInvDate(invDate), { setInvoiceImportInvDate(invDate, it) }) } }

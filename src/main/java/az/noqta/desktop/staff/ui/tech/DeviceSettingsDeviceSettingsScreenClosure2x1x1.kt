/*
 * Renders the cash drawer controls inside a ColumnScope, reading and writing two MutableState
 * values owned by the caller. Each switch or segment change writes the state first, so the card
 * recomposes, then passes the same value to CashDrawer. The printer line and fiscal warning depend
 * on the constructor values and the current route.
 */
package az.noqta.desktop.staff.ui.tech

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.CashDrawer
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Body content of the cash drawer DCard in the device settings screen. */
internal class DeviceSettingsDeviceSettingsScreenClosure2x1x1(
    private val printer: PrinterConfig?,
    private val fiscalOn: Boolean,
    private val branchId: Int,
    private val autoState: androidx.compose.runtime.MutableState<Boolean>,
    private val viaState: androidx.compose.runtime.MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(dCard: ColumnScope) {

            DSwitch(tr("desk_drawer_auto"), autoState.value, {
                autoState.value = it; CashDrawer.setAuto(it)
            })
            Text(tr("desk_drawer_via"),
                style = inter(12.5.sp, FontWeight.Medium, NQ.gray))
            // The "fiscal" key must stay identical to the string checked below, or the warning
            // never shows.
            Seg(listOf("fiscal" to tr("desk_drawer_via_fiscal"), "printer" to tr("desk_drawer_via_printer")),
                viaState.value, onChange = { viaState.value = it; CashDrawer.setVia(it) })
            // A blank printer name falls back to its address; a null translation also yields the
            // "none" text.
            Text(if (printer != null)
                tr("desk_drawer_printer_is", printer.name.ifBlank { printer.address })
                    ?: tr("desk_drawer_printer_none")
            else tr("desk_drawer_printer_none"),
                style = inter(12.5.sp, color = NQ.text2))
            // For example, route "fiscal" with fiscalOn false shows the amber warning.
            if (viaState.value == "fiscal" && !fiscalOn)
                Text(tr("desk_drawer_fiscal_off"), style = inter(12.5.sp, color = NQ.amberText))
            // Opens manually for branchId, whatever route is selected.
            DButton(tr("desk_drawer_open"), Icons.Outlined.Inbox,
                    onClick = { CashDrawer.manual(branchId) })

    }
}

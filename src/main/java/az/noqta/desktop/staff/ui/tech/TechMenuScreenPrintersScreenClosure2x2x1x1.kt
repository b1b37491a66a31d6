/*
 * Renders the body of one printer's card as a composable that is invoked with a ColumnScope. The
 * first row shows an icon, the name, a line with connection and size details, and Test and Edit
 * buttons. A second row holds pills for the printer's roles. The class keeps the coroutine scope,
 * the printer p and a shared MutableState, and reads every value from p again on each invocation.
 * Pressing Edit writes p into editingDelegate, so any code that reads that state sees which
 * printer was picked.
 */
package az.noqta.desktop.staff.ui.tech

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.MenuGroup
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.staff.ui.SC
import az.noqta.desktop.staff.ui.StatusPill
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/** Card content for one printer in the printers list: summary row with actions, then role pills. */
internal class TechMenuScreenPrintersScreenClosure2x2x1x1(
    private val scope: CoroutineScope,
    private val p: PrinterConfig,
    private val editingDelegate: MutableState<PrinterConfig?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The icon, the text column and both buttons are centred vertically against each other.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Outlined.Print)
            // weight(1f) gives the text column all the leftover width, which keeps the two buttons
            // pinned to the right edge.
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(p.name, style = inter(14.5.sp, FontWeight.SemiBold, NQ.Black))
                Text(
                    buildString {
                        // The connection part depends on type: "lan" shows address and port, "usb"
                        // shows only the address, and any other value falls back to the tr key
                        // desk_staff_printer_android_only.
                        append(
                            when (p.type) {
                                "lan" -> "LAN · ${p.address}:${p.port}"
                                "usb" -> "USB · ${p.address}"
                                else -> tr("desk_staff_printer_android_only")
                            },
                        )
                        // Paper width for receipt printers; label size (and TSPL marker) for label printers.
                        if (p.labels || p.lang == "tspl") {
                            // Example: labelWmm 58, labelHmm 40 and lang "tspl" append " · 58×40
                            // mm · TSPL". A label printer using another lang leaves out the TSPL
                            // suffix.
                            append(" · ${p.labelWmm}×${p.labelHmm} mm" + if (p.lang == "tspl") " · TSPL" else "")
                        } else {
                            // Receipt printers show paper width instead, so paperMm 80 appends " ·
                            // 80 mm".
                            append(" · ${p.paperMm} mm")
                        }
                    },
                    style = inter(12.5.sp, color = NQ.Gray),
                )
            }
            // The click passes the held scope and p to testPrinter.
            DButton(tr("printer_test"), Icons.Outlined.PlayArrow, onClick = { testPrinter(scope, p) })
            Spacer(Modifier.width(8.dp))
            // Editing only sets the shared state to p. This card does nothing else on that click.
            DButton(tr("desk_staff_edit"), Icons.Outlined.Edit, onClick = { editingDelegate.value = p })
        }
        // A pill appears only for each flag that is set, so this row may render empty.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (p.precheck) StatusPill(tr("printer_role_precheck"), NQ.TealDark)
            if (p.labels) StatusPill(tr("printer_role_labels"), SC.Purple)
            if (p.runner) {
                // Departments map through MenuGroup.chipTitle, so two entries give ": A, B". An
                // empty list leaves the runner pill without a suffix.
                val departmentsSuffix = when {
                    p.departments.isNotEmpty() ->
                        ": " + p.departments.joinToString(", ") {
                            MenuGroup.chipTitle(it)
                        }
                    else -> ""
                }
                StatusPill(tr("printer_role_runner") + departmentsSuffix, SC.StatusRush)
            }
            // Null or empty orderTypes shows no pill. Otherwise all types share one gray pill, and
            // unrecognised values are labelled as dine-in.
            p.orderTypes?.takeIf { it.isNotEmpty() }?.let { types ->
                StatusPill(
                    types.joinToString(", ") { t ->
                        when (t) {
                            "pickup" -> tr("pickup")
                            "play" -> tr("order_type_play")
                            "delivery" -> tr("delivery")
                            else -> tr("order_type_dine_in")
                        }
                    },
                    NQ.Gray,
                )
            }
        }
    }
}

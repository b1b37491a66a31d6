/*
 * Builds the content of a Compose column that shows six receipt flags as labeled checkboxes, two
 * per row at equal width. A flag's stored Int shows as checked when it is nonzero. Toggling a box
 * writes 1 or 0 back by replacing the whole RcEdit in the shared MutableState through copy.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.wt

internal fun ReceiptsReceiptsScreenClosure4x2x1x1x3(cfgDelegate: MutableState<RcEdit>): @Composable ColumnScope.() -> Unit = {
    // Each flag: its stored 0/1 value and a copier that returns the config with that flag replaced.
    val flags = listOf(
        "logo"      to (cfgDelegate.value.logo      to remember { { v: Int -> cfgDelegate.value.copy(logo = v) } }),
        "number"    to (cfgDelegate.value.number    to remember { { v: Int -> cfgDelegate.value.copy(number = v) } }),
        "table"     to (cfgDelegate.value.table     to remember { { v: Int -> cfgDelegate.value.copy(table = v) } }),
        "waiter"    to (cfgDelegate.value.waiter    to remember { { v: Int -> cfgDelegate.value.copy(waiter = v) } }),
        "guest"     to (cfgDelegate.value.guest     to remember { { v: Int -> cfgDelegate.value.copy(guest = v) } }),
        "discounts" to (cfgDelegate.value.discounts to remember { { v: Int -> cfgDelegate.value.copy(discounts = v) } }),
    )
    flags.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth()) {
            // chunked(2) turns the six flags into three rows of two. Each box gets weight(1f), so
            // an unpaired box would fill its row alone.
            for ((key, p) in row) {
                // The copier reads cfgDelegate.value only when it is called, so the copy keeps
                // every other flag's latest value. remember(p) rebuilds the handler whenever the
                // value-and-copier pair changes.
                SetCheck(
                    label    = wt("rc_f_${key}"),
                    checked  = p.first != 0,
                    modifier = Modifier.weight(1f),
                    onChange = remember(p) { { checked: Boolean -> cfgDelegate.value = p.second(if (checked) 1 else 0) } },
                )
            }
        }
    }
}

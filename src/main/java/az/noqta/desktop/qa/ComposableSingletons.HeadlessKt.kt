/*
 * Holds one composable lambda that draws SetupForm with fixed sample values and no-op callbacks,
 * so connect, back and field edits change nothing.
 */
package az.noqta.desktop.qa

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.tr
import az.noqta.desktop.terminal.SetupForm

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$HeadlessKt` {
  // Setup form filled with fixed sample values; all callbacks are no-ops.
  internal val `lambda$2065883072`: @Composable ColumnScope.() -> Unit = {
    SetupForm(
        branchTitle = "TestDemoCafe",
        name = tr("desk_term_default_name"),
        onName = {},
        zones = listOf("Zal 1", "Terras"),
        zone = "",
        onZone = {},
        device = "KASSA-PC",
        error = null,
        busy = false,
        onConnect = {},
        onBack = {},
    )
  }
}

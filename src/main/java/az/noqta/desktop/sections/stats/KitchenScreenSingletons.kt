package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.wt

/** The kitchen report's card for a period with no lines. */
internal object KitchenScreenSingletons {
    val emptyCardContent: @Composable ColumnScope.() -> Unit = { SEmpty(wt("kr_empty")) }
}

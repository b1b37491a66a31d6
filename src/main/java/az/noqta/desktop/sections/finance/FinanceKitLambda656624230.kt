package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Empty row content.
 */
internal val EmptyRowContent: @Composable RowScope.() -> Unit = {}

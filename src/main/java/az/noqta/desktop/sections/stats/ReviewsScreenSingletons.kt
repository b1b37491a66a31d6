/*
 * Provides the empty-state card for reviews as a ColumnScope composable, passing a star-outline
 * icon and 200.dp to SEmpty.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt

internal val reviewsEmptyCard: @Composable ColumnScope.() -> Unit = {
    SEmpty(
        wt("reviews_none_yet"),
        Icons.Outlined.StarOutline,
        200.dp
    )
}

/*
 * Keeps one shared composable lambda, run inside a column, that fills the page with an empty-state
 * view from the localized unauthorized text and a lock icon.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable

import az.noqta.desktop.core.wt

internal object ComposableSingletonsJournalMonitoringKt {
    // Page content shown when the user is not authorized.
    val lambda998735545: @Composable ColumnScope.() -> Unit = {
        SetEmpty(wt("common_unauthorized"), Icons.Outlined.Lock)
    }
}

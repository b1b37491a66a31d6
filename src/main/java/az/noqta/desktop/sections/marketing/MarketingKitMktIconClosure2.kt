/*
 * Renders an icon button by passing the icon, tip, tint and click handler straight to DIconButton
 * at a fixed 30dp size, so callers of this wrapper cannot change the size.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.DIconButton

internal class MarketingKitMktIconClosure2(
    private val icon: ImageVector,
    private val tip: String,
    private val tint: Color,
    private val onClick: () -> Unit,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DIconButton(icon, tip, tint, 30.dp, onClick)
    }
}

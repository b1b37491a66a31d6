/*
 * Shows one localized firewall hint line in 13sp secondary text inside the caller's column.
 */
package az.noqta.desktop.staff.ui.hub

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * A stateless singleton is enough because every call draws the same text.
 */
internal object HubFirewallHintLambda : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(tr("desk_hub_firewall_hint"), style = inter(13.sp, color = NQ.text2))
    }
}

/*
 * Renders a role list inside a scrollable container and passes the owner flag and the shared
 * editing and delete-confirmation states on to the row builder.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.ui.kit.DScroll

// Scrollable body of the roles list; the rows themselves come from RolesScreenRolesScreenClosure3x1x1.
internal class RolesScreenRolesScreenClosure3x1(
    private val owner: Boolean,
    private val editing: MutableState<AccRole?>,
    private val askDelete: MutableState<AccRole?>,
) : ComposableBridge1(), @Composable (AccRoleList) -> Unit {
    @Composable
    override fun invoke(l: AccRoleList) {
        // A new row builder is built on each composition and called with DScroll's lambda receiver
        // as its argument.
        DScroll { RolesScreenRolesScreenClosure3x1x1(l, owner, editing, askDelete)(this) }
    }
}

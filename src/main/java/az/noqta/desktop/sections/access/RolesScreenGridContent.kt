/*
 * Builds the body of the roles list: a grid over every role in the role list, where each cell
 * renders one role through RolesScreenRoleContent. The owner flag, the role list and two shared
 * states are stored at construction. One state holds the role being edited and the other holds the
 * role awaiting delete confirmation. All of them are handed unchanged to each cell, so clicks in
 * any card write into the same states.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

internal class RolesScreenGridContent(val list: AccRoleList, val owner: Boolean, val editing: MutableState<AccRole?>,
        val askDelete: MutableState<AccRole?>) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p1: ColumnScope) {
        val composer: Composer = currentComposer
        val changed: Int = 0
        sourceInformation(composer, "C55@2682L109,55@2625L166:RolesScreen.kt#8qt55g")
        // nothing changed since the last composition
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1800316290,
                changed,
                -1,
                "az.noqta.desktop.sections.access.RolesScreen.<anonymous>.<anonymous>.<anonymous> (RolesScreen.kt:55)",
            )
        }
        // For each role the grid supplies, a fresh RolesScreenRoleContent is built and then
        // invoked with that role. Cells therefore share the constructor values but not an
        // instance.
        AccGrid(
            list.roles,
            380.dp,
            0f,
            false,
            { RolesScreenRoleContent(owner, list, editing, askDelete)(it) },
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/** The roles list body under the name its scroll closure gives it. */
internal typealias RolesScreenRolesScreenClosure3x1x1 = RolesScreenGridContent

/*
 * Fills a flow row with chips describing one role's permissions. When the role has none it shows a
 * single placeholder chip with the roles_no_perms text; otherwise it shows one chip per permission
 * key, labelled by permLabel. The role is fixed at construction, and invoke is called with the
 * row's scope, which it never uses.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.core.wt

internal class RoleCardChips(val role: AccRole) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p1: FlowRowScope) {
        val composer: Composer = currentComposer
        val changed: Int = 0
        sourceInformation(composer, "C*97@5103L25:RolesScreen.kt#8qt55g")
        // nothing changed since the last composition
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                369906515,
                changed,
                -1,
                "az.noqta.desktop.sections.access.RoleCard.<anonymous>.<anonymous> (RolesScreen.kt:96)",
            )
        }
        // The group brackets only the conditional placeholder chip, so that chip can appear or
        // vanish between compositions as one unit without touching the chips emitted after it.
        composer.startReplaceGroup(-1002124139)
        sourceInformation(composer, "96@5029L40")
        if (role.perms.isEmpty()) {
            Chip(wt("roles_no_perms"), true)
        }
        composer.endReplaceGroup()
        val perms: List<String> = role.perms
        // Chips follow the order of role.perms. For an empty list the loop adds nothing and only
        // the placeholder shows.
        for (perm in perms) {
            Chip(permLabel(perm, role), false)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/** The chips of a role card under the name the card gives them. */
internal typealias RolesScreenRoleCardClosure1x2 = RoleCardChips

/*
 * Renders one role card and wires its edit and delete actions to shared screen state. Invoked with
 * a role, it reads the management value from the role list and builds two callbacks that store
 * that role into the editing or askDelete state. It passes both callbacks to RoleCard together
 * with the owner flag. The callbacks only record which role was chosen; they do not edit or delete
 * anything themselves.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class RolesScreenRoleContent(val owner: Boolean, val list: AccRoleList, val editing: MutableState<AccRole?>,
        val askDelete : MutableState<AccRole?>) : ComposableBridge1(), @Composable (AccRole) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p1: AccRole) {
        val role: AccRole = p1
        val composer: Composer = currentComposer
        val changed: Int = 0
        sourceInformation(composer, "C55@2737L18,55@2768L20,55@2692L97:RolesScreen.kt#8qt55g")
        if (isTraceInProgress()) {
            traceEventStart(
                1277503383,
                changed,
                -1,
                "az.noqta.desktop.sections.access.RolesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RolesScreen.kt:55)",
            )
        }
        val management = list.management
        // callbacks are remembered per role instance
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):RolesScreen.kt#9igjgp")
        // changedInstance compares the role by identity, so an equal but newly created role object
        // still rebuilds the callback, and the cached lambda never holds an outdated role.
        val editInvalid: Boolean = composer.changedInstance(role)
        val editCached: Any? = composer.rememberedValue()
        val onEdit: () -> Unit
        if (!editInvalid && editCached !== Composer.Empty) {
            onEdit = editCached as () -> Unit
        } else {
            val value: () -> Unit = {
                editing.value = role
            }
            composer.updateRememberedValue(value)
            onEdit = value
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):RolesScreen.kt#9igjgp")
        // The delete callback has its own remembered slot and its own identity check, so it is
        // cached and refreshed independently of the edit callback.
        val deleteInvalid: Boolean = composer.changedInstance(role)
        val deleteCached: Any? = composer.rememberedValue()
        val onDelete: () -> Unit
        if (!deleteInvalid && deleteCached !== Composer.Empty) {
            onDelete = deleteCached as () -> Unit
        } else {
            // Setting askDelete to a role only marks that role as pending confirmation; nothing is
            // removed here.
            val value: () -> Unit = {
                askDelete.value = role
            }
            composer.updateRememberedValue(value)
            onDelete = value
        }
        composer.endReplaceGroup()
        RoleCard(
            role,
            owner,
            management,
            onEdit,
            onDelete,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

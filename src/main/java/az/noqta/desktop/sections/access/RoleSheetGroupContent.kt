/*
 * Renders one permission group of the role sheet as a bordered, rounded column: a translated group
 * title, then one checkbox per permission key in the group. invoke takes the group as a pair of a
 * group name and a key list. The sheet passes in a shared MutableState that holds the set of
 * selected keys. Each checkbox reads its checked state from that set and writes back a new set
 * when toggled, so every group built over the same state edits one selection.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlin.Pair

internal class RoleSheetGroupContent(val perms: MutableState<Set<String>>) :
    ComposableBridge1(), @Composable (Pair<String, List<String>>) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p1: Pair<String, List<String>>) {
        val composer: Composer = currentComposer
        val changed: Int = 0
        sourceInformation(composer, "C176@9152L399:RolesScreen.kt#8qt55g")
        if (isTraceInProgress()) {
            traceEventStart(
                -1287344706,
                changed,
                -1,
                "az.noqta.desktop.sections.access.RoleSheet.<anonymous>.<anonymous> (RolesScreen.kt:175)",
            )
        }
        // The group name becomes part of a translation key; for example, group users looks up
        // roles_grp_users.
        val group: String = p1.component1()
        val list: List<String> = p1.component2()
        val shape: RoundedCornerShape = RoundedCornerShape(8.dp)
        // Clipping before the border keeps the content inside the same 8 dp rounded shape that the
        // border draws. Because the padding comes after the border, the 12 dp sits inside it.
        val modifier: Modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .border(1.dp, NQ.border, shape)
            .padding(12.dp)
        val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(4.dp)

        // Column holding the group title and its permission checkboxes
        Column(modifier, verticalArrangement) {
        sourceInformationMarkerStart(composer, 871771683, "C177@9301L76:RolesScreen.kt#8qt55g")
        Text(wt("roles_grp_" + group), style = inter(12.sp, FontWeight.SemiBold, NQ.gray))
        composer.startReplaceGroup(997956030)
        sourceInformation(composer, "*179@9468L50,179@9434L85")
        for (p in list) {
            val label: String = wt("perm_" + p)
            // The checked state is read from the set on every composition, so a toggle that
            // replaces perms.value recomposes this checkbox with the new state.
            val checked: Boolean = perms.value.contains(p)
            // toggle callback remembered per permission key
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):RolesScreen.kt#9igjgp")
            // The toggle lambda is rebuilt only when the permission key at this position differs
            // from the last composition; otherwise the cached lambda is reused.
            val invalid: Boolean = composer.changed(p)
            val cached: Any? = composer.rememberedValue()
            val onChange: (Boolean) -> Unit
            if (!invalid && cached !== Composer.Empty) {
                onChange = cached as (Boolean) -> Unit
            } else {
                // The lambda captures the state object rather than its current set, so a cached
                // lambda still sees the latest selection. Toggling on adds the key: {a, b} plus c
                // gives {a, b, c}. Toggling off removes it: {a, b, c} minus a gives {b, c}. Adding
                // a key that is already present leaves the set unchanged.
                val value: (Boolean) -> Unit = { on: Boolean ->
                    perms.value = if (on) perms.value + p else perms.value - p
                }
                composer.updateRememberedValue(value)
                onChange = value
            }
            composer.endReplaceGroup()
            DCheck(label, checked, onChange)
        }
        composer.endReplaceGroup()
        sourceInformationMarkerEnd(composer)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/** One permission group of the role sheet under the name the sheet gives it. */
internal typealias RolesScreenRoleSheetClosure3x2 = RoleSheetGroupContent

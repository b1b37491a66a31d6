/*
 * Draws the rule list body: when rules is empty it shows one notice with the AutoAwesome icon and
 * the ad_none text, otherwise a scrollable grid with one AutoDiscRuleRow per rule, each built with
 * the same cats map and the same editing and deleting state holders.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement

/** Rule list content: an empty-state notice, or a scrollable grid of rule cards. */
internal class AutoDiscScreenAutoDiscScreenClosure3x1(
    private val rules: List<Rule>,
    private val cats: Map<Int, String>,
    private val editing: MutableState<Rule?>,
    private val deleting: MutableState<Rule?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(unused: JsonElement) {
        if (rules.isEmpty()) {
            MktEmpty(icon = Icons.Outlined.AutoAwesome, message = wt("ad_none"))
            // The early return keeps the grid from also being drawn under the empty notice.
            return
        }

        DScroll {
            // Grid with columns at least 380dp wide.
            MktGrid(rules, minWidth = 380.dp) { r ->
                AutoDiscRuleRow(cats, editing, deleting)(r)
            }
        }
    }
}

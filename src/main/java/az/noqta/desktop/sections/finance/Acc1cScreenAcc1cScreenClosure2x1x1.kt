/*
 * A Compose row binds two text fields to caller-owned MutableState holders for the company name
 * and VÖEN, and adds a save button that posts both. Edits go straight into those shared holders,
 * so the caller sees them without any callback. The button hands the post to runAction together
 * with the caller's CoroutineScope.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.runAction
import kotlinx.coroutines.CoroutineScope

/** Row to edit the accounting company's name and VÖEN and save them. */
internal class Acc1cScreenAcc1cScreenClosure2x1x1(
    private val scope: CoroutineScope,
    private val compName: MutableState<String>,
    private val compVoen: MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(finCardScope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Writing each change back into the state is what makes the field recompose with the
            // new text; without it, typing would not show.
            DField(wt("acc_c_company"), compName.value, { compName.value = it }, Modifier.width(320.dp))
            DField(wt("acc_c_voen"), compVoen.value, { compVoen.value = it }, Modifier.width(180.dp))
            DButton(wt("ts_save"), kind = BtnKind.Teal, onClick = {
                runAction(scope, wt("oa_saved"), {
                    // The map is built inside the action, so it carries the values at click time,
                    // including any typing after the last composition.
                    val body = mapOf("name" to compName.value, "voen" to compVoen.value)
                    // The map keys "name" and "voen" are the field names sent in the body of the
                    // post to panel/acc-company.
                    Api.post("panel/acc-company", body)
                })
            })
        }
    }
}

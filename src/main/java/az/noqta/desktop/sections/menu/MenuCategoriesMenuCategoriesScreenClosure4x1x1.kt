/*
 * Renders a row inside a card for editing a default margin. It holds a text field bound to the
 * caller's margin state, a save button and a hint. Saving posts the field value to
 * panel/margin-config in a coroutine on the supplied scope. On success it writes the server's
 * returned margin_min back into the field, and it shows a toast either way.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.h

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns margin and marginBusy, so typed text and the busy flag outlive recompositions of
 * this row.
 */
class MenuCategoriesMenuCategoriesScreenClosure4x1x1(
    private val scope: CoroutineScope,
    private val margin: MutableState<String>,
    private val marginBusy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(cardScope: ColumnScope) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DField(wt("margin_default_label"), margin.value, { margin.value = it },
                modifier = Modifier.width(260.dp), placeholder = wt("margin_off_ph"))
            // The busy flag is raised before launching, so the button shows busy for the whole
            // request.
            DButton(wt("category_save_btn"), kind = BtnKind.Primary, busy = marginBusy.value, onClick = {
                marginBusy.value = true
                scope.launch {
                    when (val r = Api.post("panel/margin-config", mapOf("margin_min" to mDot(margin.value)))) {
                        is ApiResult.Ok -> { margin.value = mField(dn(obj(r.result), "margin_min")); Toast.show(wt("margin_saved")) }
                        is ApiResult.Err -> Toast.show(r.message)
                    }
                    // This runs after both result branches, so the button leaves its busy state
                    // whether the save succeeded or failed.
                    marginBusy.value = false
                }
            })
            // weight(1f) gives the hint whatever width the 260dp field and the button leave.
            Box(Modifier.weight(1f).height(h), contentAlignment = Alignment.CenterStart) { MHint(wt("margin_default_hint")) }
        }
    }
}

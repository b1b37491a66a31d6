/*
 * Draws one till button for each payment method inside a flow row. The button whose code matches
 * methodState is teal and the others are secondary. Clicking a button stores its code as the
 * selected method.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.GuestPayInfoDto
import az.noqta.desktop.staff.ui.TillButton
import az.noqta.desktop.ui.kit.BtnKind

internal class DialogsPayDialogClosure11x8(
    private val methods: List<Pair<String, String>>,
    private val methodState: MutableState<String>,
    private val guestInfoState: MutableState<GuestPayInfoDto?>,
    private val guestErrorState: MutableState<String?>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Each pair holds a method code and a translation key. The code picks the icon, is
        // compared for highlighting and is stored on click, while the key gives the caption.
        methods.forEach { (m, key) ->
            TillButton(
                tr(key),
                Modifier.widthIn(min = 120.dp),
                methodIcon(m),
                if (methodState.value == m) BtnKind.Teal else BtnKind.Secondary,
                48.dp
            ) {
                // Switching the method drops any guest lookup result
                methodState.value = m
                guestInfoState.value = null
                // The guest error is cleared along with the result, so neither stays set once
                // another method is chosen.
                guestErrorState.value = null
            }
        }
    }
}

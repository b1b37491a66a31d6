/*
 * Draws the card for a site that already exists, from a SetSite and the state holders of its page.
 * The page owns the style, busy and switch states; this card reads them to draw and passes them on
 * to saveStyle and the toggle functions, which also receive loadState. Choosing a style only
 * changes styleState until the save button sends it. Each switch has its own busy flag, so one
 * pending request disables only that switch.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.ComposableBridge1
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/**
 * The card of an existing site: its address, the storefront QR once it is live, the style picker
 * with its save button and the cart, all-categories and waiter-call switches.
 */
internal class SubdomainSubdomainScreenClosure3x2x1x2(
    private val s: SetSite,
    private val scope: CoroutineScope,
    private val styleState: MutableState<Int>,
    private val busyState: MutableState<Boolean>,
    private val loadState: MutableState<Loadable<SetSite>>,
    private val cartOnState: MutableState<Boolean>,
    private val cartBusyState: MutableState<Boolean>,
    private val catAllOnState: MutableState<Boolean>,
    private val catAllBusyState: MutableState<Boolean>,
    private val waiterCallOnState: MutableState<Boolean>,
    private val waiterCallBusyState: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    /**
     * The card draws the address row, then either a pending hint or the live extras, then the
     * style picker and the switches, in that order.
     */
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(s.url, style = inter(15.sp, FontWeight.SemiBold, NQ.black))
            // The visit button is offered only when the site is live.
            if (s.live) DButton(wt("subdomain_visit_link"), Icons.Outlined.Language, onClick = { openUrl(s.url) })
        }
        if (!s.live) SetHint(wt("subdomain_pending"))
        else {
            // A live site shows the SSL note only when flagged, and always shows its storefront
            // QR.
            if (s.sslNote) SetHint(wt("subdomain_ssl_note"))
            StorefrontQrBlock(s.name)
        }

        Text(wt("subdomain_style_title"), style = inter(13.sp, FontWeight.SemiBold, NQ.black))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Options are numbered 1 to STYLES; choosing one only sets styleState and sends
            // nothing.
            for (i in 1..STYLES) {
                StyleOption(i, styleState.value == i, Modifier.weight(1f)) { styleState.value = i }
            }
        }
        // Saving is offered only once the picked style differs from the site's.
        DButton(
            wt("subdomain_style_save"),
            kind = BtnKind.Primary,
            enabled = styleState.value != s.style,
            loading = busyState.value,
            onClick = { saveStyle(scope, busyState, styleState, loadState) },
        )

        // Each switch is disabled while its own request runs and passes the new checked value to
        // its toggle function.
        SetCheck(wt("subdomain_cart_label"), cartOnState.value, enabled = !cartBusyState.value) {
            toggleCart(scope, cartOnState, cartBusyState, loadState, it)
        }
        SetCheck(wt("subdomain_cat_all_label"), catAllOnState.value, enabled = !catAllBusyState.value) {
            toggleCatAll(scope, catAllOnState, catAllBusyState, loadState, it)
        }
        SetCheck(wt("wcall_label"), waiterCallOnState.value, enabled = !waiterCallBusyState.value) {
            toggleWaiterCall(scope, waiterCallOnState, waiterCallBusyState, loadState, it)
        }
    }

    /**
     * STYLES sets how many options the picker draws.
     */
    private companion object {
        /** Site styles on offer, each with its preview image subdomain-style-N. */
        const val STYLES = 3
    }
}

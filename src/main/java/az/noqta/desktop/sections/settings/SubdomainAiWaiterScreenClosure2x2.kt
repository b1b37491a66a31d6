/*
 * Renders the AI waiter settings panel as a composable lambda that takes a SetSite, picking one of
 * three states inside a single scrolling card. A site that is not live gets a hint. A live site
 * without AI configured gets a gray notice. Otherwise a checkbox bound to the shared enabled state
 * is shown, and it hands changes to toggleAiWaiter with the same scope and states. The checkbox is
 * disabled while busy is true, and the visit-link button appears only while enabled is true.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

internal class SubdomainAiWaiterScreenClosure2x2(
    private val scope: CoroutineScope,
    private val enabled: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (SetSite) -> Unit {
    @Composable
    override fun invoke(s: SetSite) {
        DScroll {
            // The card is capped at 680 dp but can shrink below that: a 900 dp pane gives a 680 dp
            // card, and a 500 dp pane gives a 500 dp one.
            val waiterCard = Modifier.widthIn(max = 680.dp).fillMaxWidth()
            SetCard(modifier = waiterCard) {
                // The live check comes first, so a site that is not live shows the hint even when
                // AI is configured.
                if (!s.live) {
                    SetHint(text = tr("mac_settings_need_site"))
                } else if (!s.aiConfigured) {
                    Text(
                        text = wt("ai_waiter_not_configured"),
                        style = inter(13.5.sp, color = NQ.gray),
                    )
                } else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The handler is remembered per scope, so recomposition reuses one lambda;
                        // enabled and busy are fixed fields of this instance and need no key.
                        SetCheck(
                            label = wt("ai_waiter_toggle_label"),
                            checked = enabled.value,
                            enabled = !busy.value,
                            onCheckedChange = remember(scope) {
                                { v: Boolean -> toggleAiWaiter(scope, enabled, busy, v) }
                            },
                        )
                        // The spinner shows only while busy is true, which is also when the
                        // checkbox is disabled.
                        if (busy.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = NQ.tealDark,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                    if (enabled.value) {
                        // The click handler is keyed on s, so a new SetSite yields a handler that
                        // opens its url.
                        DButton(
                            text = wt("subdomain_visit_link"),
                            icon = Icons.Outlined.Language,
                            onClick = remember(s) { { openUrl(s.url) } },
                        )
                    }
                }
            }
        }
    }
}

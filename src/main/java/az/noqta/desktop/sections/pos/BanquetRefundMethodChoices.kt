/*
 * Renders the refund method buttons as a single-select group that writes one of cash, card or
 * online into method.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt

/** Method choices for the refund: cash, card, online (back option only if online > 0). */
@Composable
internal fun FlowRowScope.BanquetRefundMethodChoices(
    b: Banquet, method: MutableState<String>
) {
    PosChoice(wt("bq_m_cash"),   method.value == "cash",   onClick = { method.value = "cash" })
    PosChoice(wt("bq_m_card"),   method.value == "card",   onClick = { method.value = "card" })
    // Shown only when some of the banquet was paid online, e.g. byOnline 0.0 hides it.
    if (b.byOnline > 0.0) PosChoice(wt("bq_m_online_back"), method.value == "online", onClick = { method.value = "online" })
}

/*
 * Builds the settings body for one site as a scrolling stack of cards, choosing the card by
 * whether the given SetSite exists and adding a table QR card when it is live. The screen's
 * MutableState holders are fixed at construction, and each child content class receives only the
 * ones it needs. The table list is read during composition, so changes to it re-run this content.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * The root content composable for the [SubdomainScreen] scaffold.
 */
internal class SubdomainSubdomainScreenClosure3x2(
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val loadState: MutableState<Loadable<SetSite>>,
    private val styleState: MutableState<Int>,
    private val cartOnState: MutableState<Boolean>,
    private val cartBusyState: MutableState<Boolean>,
    private val catAllOnState: MutableState<Boolean>,
    private val catAllBusyState: MutableState<Boolean>,
    private val waiterCallOnState: MutableState<Boolean>,
    private val waiterCallBusyState: MutableState<Boolean>,
    private val tablesState: MutableState<List<JsonObject>>,
) : ComposableBridge1(), @Composable (SetSite) -> Unit {
    @Composable
    override fun invoke(s: SetSite) {
        DScroll {
        // Only one of these two cards is shown. With exists false, the create card gets just the
        // name, busy and load states and is capped at 680 dp. Otherwise the site card gets the
        // SetSite plus style and the on/busy pairs.
        if (!s.exists) {
            // Create-a-site card.
            SetCard(
                modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth(),
                content = SubdomainSubdomainScreenClosure3x2x1x1(scope, nameState, busyState, loadState),
            )
        } else {
            // Card for the existing site.
            SetCard(
                modifier = Modifier.fillMaxWidth(),
                content = SubdomainSubdomainScreenClosure3x2x1x2(
                    s, scope,
                    styleState,
                    busyState,
                    loadState,
                    cartOnState,
                    cartBusyState,
                    catAllOnState,
                    catAllBusyState,
                    waiterCallOnState,
                    waiterCallBusyState,
                ),
            )
        }

        // Table QR links, shown once the site is live and has tables.
        if (s.live && tablesState.value.isNotEmpty()) {
            // Both conditions must hold: a live site with an empty table list shows no QR card.
            SetCard(
                modifier = Modifier.fillMaxWidth(),
                title = tr("mac_settings_table_qrs"),
                subtitle = wt("table_qr_link_title"),
            ) {
                // The state holder, not its current list, is handed over so the content reads the
                // latest tables.
                BoxWithConstraints(
                    Modifier.fillMaxWidth(),
                    content = SubdomainSubdomainScreenClosure3x2x1x3x1(tablesState, s),
                )
            }
        }
        }
    }
}

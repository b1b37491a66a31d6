/*
 * Lays out the owner-alerts card body as three sections separated by dividers: the status row, the
 * event toggles and e-mail delivery. All sections share the one OAEdit state e, and each control
 * replaces it with a copy holding the changed field. Only the status row also gets scope, state
 * and refreshJob, while the delivery section reads d just for the account e-mail placeholder.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Body of the owner-alerts settings card: status row, event toggles and e-mail delivery. */
internal class OwnerAlertsColumnContent(val d: JsonObject, val scope: CoroutineScope, val e: MutableState<OAEdit>, val state: MutableState<Loadable<JsonObject>>, val refreshJob: MutableState<Job?>) {
    @Composable fun ColumnScope.Content() {
        OARow { OwnerAlertsStatusRow(d, scope, e, state, refreshJob) }

        HorizontalDivider(color = NQ.border)

        // ─── events ─────────────────────────────────────────────────────
        OARow { OwnerAlertsToggleRows(e) }

        HorizontalDivider(color = NQ.border)

        // ─── delivery — SetCheck + recipient input ─────
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            SetCheck(wt("oa_email"), e.value.emailOn, onChange = { e.value = e.value.copy(emailOn = it) })
            val acctEmail = d.s("account_email")
            // If the account e-mail is blank, the placeholder falls back to a sample address; what
            // the user types goes into e, not into d.
            DInput(e.value.email, { e.value = e.value.copy(email = it) }, Modifier.fillMaxWidth(), placeholder = acctEmail.ifBlank { "name@example.com" })
            SetHint(wt("oa_email_sub"))
        }
    }
}

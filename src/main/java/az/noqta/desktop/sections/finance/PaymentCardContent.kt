/*
 * Builds the body of the payment settings card as a composable that the caller runs inside its own
 * column. The caller owns all the form state as MutableState holders, and each field or switch
 * writes straight back into them. The status line reads the read-only ready flag and config
 * object, while the editable fields read only the state holders. Pressing save sets saving to true
 * and launches savePayment on the caller's scope, passing the holders themselves.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the payment settings card on the payment screen.
internal class PaymentCardContent(
    private val ready: Boolean,
    private val config: JsonObject?,
    private val terminal: MutableState<String>,
    private val merchName: MutableState<String>,
    private val gatewayKey: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val test: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val saving: MutableState<Boolean>,
    private val cfg: MutableState<JsonObject?>
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(finCard: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both the icon and its tint switch on ready: a teal check when true, an orange
            // warning otherwise.
            Icon(if (ready) Icons.Outlined.CheckCircle else Icons.Outlined.WarningAmber, null, Modifier.size(18.dp), tint = if (ready) NQ.tealDark else NQ.orange)
            // The test suffix comes from the config's "test" flag, not from the test switch. For
            // example, ready with config test=true shows the ready text followed by the test label
            // in parentheses. A null config shows no suffix.
            Text(
                if (ready) tr("payment_status_ready") + if (config?.b("test") == true) " (${tr("payment_status_test")})" else ""
                else tr("payment_status_not_ready"),
                style = inter(14.sp, FontWeight.SemiBold, if (ready) NQ.tealDark else NQ.orange)
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each edit keeps only the first 16 characters, so pasting 20 characters leaves 16.
            // The merchant name is cut the same way at 50.
            DField(tr("payment_terminal"), terminal.value, { terminal.value = it.take(16) }, modifier = Modifier.weight(1f))
            DField(tr("payment_merch_name"), merchName.value, { merchName.value = it.take(50) }, placeholder = tr("payment_merch_name_placeholder"), modifier = Modifier.weight(1f))
        }

        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(tr("payment_gateway_key"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // The gateway key has no length limit, and the field never shows a key taken from
            // config.
            MonoArea(gatewayKey.value, { gatewayKey.value = it }, placeholder = tr("payment_gateway_key_placeholder"))
            // Only a notice is shown when config reports a saved key.
            if (config?.b("has_gateway_public_key") == true) {
                Text(tr("payment_key_saved"), style = inter(11.5.sp, color = NQ.faint))
            }
        }

        DSwitch(tr("payment_enabled"), enabled.value, { enabled.value = it })
        DSwitch(tr("payment_test_mode"), test.value, { test.value = it })

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // saving is set before launching, so the button shows loading at once, before
            // savePayment starts.
            DButton(tr("payment_save"), kind = BtnKind.Primary, loading = saving.value, onClick = {
                saving.value = true; scope.launch { savePayment(bid, terminal, merchName, gatewayKey, enabled, test, saving, cfg) }
            })
        }
    }
}

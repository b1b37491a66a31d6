/*
 * Lays out the payment section as a row capped at 980 dp, with a weighted form card on the left
 * and a column of two copyable values on the right. Every constructor value goes into the form
 * unchanged, so edits made there reach the states the caller owns. The ready flag and config
 * snapshot are computed upstream and are only read here.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Sol tərəfdə ödəniş forması, sağ tərəfdə kopyalanan açar və callback ünvanı. */
internal class PaymentScreenDetails(
    private val ready: Boolean,
    private val c: JsonObject?,
    private val terminal: MutableState<String>,
    private val merchName: MutableState<String>,
    private val gatewayKey: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val test: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val saving: MutableState<Boolean>,
    private val cfg: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") columnScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier.widthIn(max = 980.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Weights of 1.2 and 1 split the width left after the 16 dp gap: at 980 dp, 964 dp
            // remain, which gives the form about 526 dp and the right column about 438 dp.
            FinCard(tr("payment_title"), modifier = Modifier.weight(1.2f)) {
                PaymentScreenForm(ready, c, terminal, merchName, gatewayKey, enabled, test, scope, bid, saving, cfg)(this)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Falls back to an empty string when there is no config yet or the lookup returns
                // null.
                val merchantKey: String = c?.let { s(it, "merchant_public_key") } ?: ""
                CopyCard(tr("payment_noqta_key"), merchantKey, true)
                // The callback address is a fixed constant and is not read from cfg.
                CopyCard(tr("payment_callback_url"), "https://payments.example/pay/callback", false)
            }
        }
    }
}

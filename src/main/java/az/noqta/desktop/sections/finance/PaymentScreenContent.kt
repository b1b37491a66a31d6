/*
 * Works out whether payment is ready from the current config object, then shows the payment
 * details inside a scroll container. The same mutable field states, coroutine scope and id are
 * passed down so the nested form can edit and save them.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.b
import az.noqta.desktop.core.sn
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Ödəniş ekranının sürüşən məzmunu: konfiqurasiyanın hazır olub-olmadığını hesablayır. */
internal class PaymentScreenContent(
    private val cfg: MutableState<JsonObject?>,
    private val terminal: MutableState<String>,
    private val merchName: MutableState<String>,
    private val gatewayKey: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val test: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") it: JsonElement,
    ) {
        // Reading cfg.value here runs on every recomposition, so any write to cfg recomputes the
        // ready flag below.
        val c: JsonObject? = cfg.value
        // Terminal, aktivlik, şlüz açarı və merchant açarı olduqda ödəniş hazır sayılır
        val ready: Boolean = c != null && sn(c, "terminal") != null && b(c, "enabled")
            && b(c, "has_gateway_public_key") && b(c, "merchant_key_installed")
        DScroll {
            // The trailing lambda's receiver is passed on as the ColumnScope argument that the
            // details class expects.
            PaymentScreenDetails(ready, c, terminal, merchName, gatewayKey, enabled, test, scope, bid, saving, cfg)(this)
        }
    }
}

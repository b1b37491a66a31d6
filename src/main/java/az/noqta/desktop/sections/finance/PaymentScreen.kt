/*
 * Lets an operator view and edit a branch's payment gateway merchant settings and copy fixed
 * integration addresses. PaymentScreen loads the branch config through rememberLoad. A
 * LaunchedEffect then copies each loaded result into local form state via fill. The form fields
 * write to that state, and save posts it back. MonoArea is a monospace multi-line input, and
 * CopyCard shows a labelled read-only value with a copy button. savePayment does the same save
 * using MutableState holders, then re-reads the stored config after success.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

/**
 * This is shown only in the targets card for copying; the save request never sends it.
 */
private const val CALLBACK_URL = "https://vendor.example/pay/callback"

/** Payment gateway merchant settings and integration targets. */
@Composable
fun PaymentScreen(ctx: Ctx) {
    // The branch id is read once per composition and shared by the load request and both save
    // paths.
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // state drives both the LaunchedEffect below and DLoad, and reload is handed to DLoad so it
    // can trigger another fetch.
    val (state, reload) = rememberLoad(Unit) {
        Api.get("panel/payment-config-get", mapOf("branch_id" to bid))
    }
    // Keeps the whole loaded object so the card subtitle can read status_label from it; it stays
    // null until the first load finishes.
    var cfg by remember { mutableStateOf<JsonObject?>(null) }
    var terminal by remember { mutableStateOf("") }
    var merchName by remember { mutableStateOf("") }
    // This is never filled from the server, because fill always sets it to empty. It holds only a
    // newly typed key, so an empty key is posted whenever the user leaves the field blank.
    var gatewayKey by remember { mutableStateOf("") }
    // Both switches start on, and fill overwrites them once data arrives.
    var enabled by remember { mutableStateOf(true) }
    var test by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    // Keyed on state, so every new Loaded result, including one after reload, is copied into the
    // fields again, overwriting unsaved edits. Other states leave the fields alone. A loaded value
    // that isn't a JsonObject is passed as null, which resets every field to its default.
    LaunchedEffect(state) {
        (state as? Loadable.Loaded)?.value?.let { e ->
            fill(e as? JsonObject, { cfg = it },
                { terminal = it }, { merchName = it }, { gatewayKey = it },
                { enabled = it }, { test = it })
        }
    }

    DPage(ctx.title, tr("payment_lead")) {
        DLoad(state, reload) { _ ->
            fun parseMerchantName(input: String): String {
                val trimmed = input.trim()
                return trimmed.substringAfter("<merch_name>", trimmed)
                    .substringBefore("</merch_name>")
            }

            // saving is set before the coroutine starts so the button shows loading at once. It is
            // reset after the post returns, whatever the outcome. cfg is not re-read here, so the
            // subtitle changes only on a later load.
            fun save() {
                saving = true
                scope.launch {
                    // Terminal and key are trimmed, and the two switches are sent as 1 or 0.
                    val r = Api.post("panel/payment-config-save", mapOf(
                        "branch_id" to bid,
                        "terminal" to terminal.trim(),
                        "merch_name" to parseMerchantName(merchName),
                        "osgb_key" to gatewayKey.trim(),
                        "test" to (if (test) 1 else 0),
                        "enabled" to (if (enabled) 1 else 0)))
                    saving = false
                    // Clearing the key on success leaves the field empty again.
                    if (r is ApiResult.Ok) { Toast.show(tr("toast_saved")); gatewayKey = "" }
                    else Toast.show(tr("toast_network"))
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The subtitle falls back to the translated default when cfg is null or the
                // status_label lookup gives null.
                FinCard(tr("payment_cfg_title"), subtitle = cfg?.s("status_label") ?: tr("payment_cfg_sub")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // weight(1f) on both fields splits the row evenly between them.
                        FinField(tr("payment_terminal"), terminal, { terminal = it }, Modifier.weight(1f), placeholder = "E00...")
                        FinField(tr("payment_merch"), merchName, { merchName = it }, Modifier.weight(1f), placeholder = "VENDOR")
                    }
                    MonoArea(gatewayKey, { gatewayKey = it }, tr("payment_key_ph"))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        DSwitch(tr("payment_enabled"), enabled, { enabled = it })
                        DSwitch(tr("payment_test_Long"), test, { test = it })
                    }
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        // The button calls the local save function by reference and shows saving
                        // as its loading state.
                        DButton(tr("payment_save"), Icons.Outlined.Save, loading = saving, onClick = ::save)
                    }
                }
                FinCard(tr("payment_targets_title"), subtitle = tr("payment_targets_sub")) {
                    CopyCard(tr("payment_api_base"), "https://epos.az", true)
                    CopyCard(tr("payment_hosted"), "https://my.epos.az", true)
                    CopyCard(tr("payment_internal"), "https://pay.vendor.example/api/1.0", true)
                    CopyCard(tr("payment_callback"), CALLBACK_URL, true)
                }
            }
        }
    }
}

@Composable
fun MonoArea(value: String, onChange: (String) -> Unit, placeholder: String) {
    // The field grows with its content from 110 to 200 dp. The decoration box keeps its own 110 dp
    // minimum, so even an empty area is drawn at full size.
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp, max = 200.dp),
        textStyle = TextStyle(color = NQ.black, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        cursorBrush = SolidColor(NQ.tealDark),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth().heightIn(min = 110.dp).clip(RoundedCornerShape(8.dp))
                    .background(NQ.white).border(1.dp, NQ.border, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The placeholder and the inner field share the same top-start Box and overlap.
                // The placeholder is drawn only while the value is empty.
                if (value.isEmpty()) Text(placeholder, style = TextStyle(color = NQ.faint, fontSize = 12.sp, fontFamily = FontFamily.Monospace))
                inner()
            }
        }
    )
}

@Composable
internal fun CopyCard(label: String, value: String, mono: Boolean) {
    // The clipboard manager is read during composition and used later inside the button's click
    // lambda.
    val clip = LocalClipboardManager.current
    FinCard(label) {
        SelectionContainer {
            Text(
                value,
                fontSize = 12.5.sp,
                color = NQ.black,
                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row {
            // The button is disabled for a blank value, so an empty string is never copied.
            DButton(tr("payment_copy"), Icons.Outlined.ContentCopy, enabled = value.isNotBlank()) {
                clip.setText(AnnotatedString(value))
                Toast.show(tr("payment_copied"))
            }
        }
    }
}

// JSON extract of payment-config-get
private fun fill(
    c: JsonObject?, setCfg: (JsonObject?) -> Unit,
    setTerm: (String) -> Unit, setMerch: (String) -> Unit, setKey: (String) -> Unit,
    setEn: (Boolean) -> Unit, setTe: (Boolean) -> Unit
) {
    // The raw object is stored first, so cfg is null whenever the response was missing or not a
    // JsonObject.
    setCfg(c)
    setTerm(c?.s("terminal") ?: "")
    setMerch(c?.s("merch_name") ?: "")
    // The key is always blanked, whatever the server sent.
    setKey("")
    // empty is true when c is null or has no terminal, and then both switches are forced on. With
    // a terminal present, each switch is on only when its lookup gives exactly true. For example,
    // {} gives enabled=true, test=true, while {terminal:"E1", enabled:false} gives enabled=false.
    val empty = c?.sn("terminal") == null
    setEn(empty || c?.b("enabled") == true)
    setTe(empty || c?.b("test") == true)
}

/** The settings form of the payment card. */
internal typealias PaymentScreenForm = PaymentCardContent

/** Saves the card's settings; on success the typed key is cleared and the stored config read again. */
internal suspend fun savePayment(
    bid: Int, terminal: MutableState<String>, merchName: MutableState<String>, gatewayKey: MutableState<String>,
    enabled: MutableState<Boolean>, test: MutableState<Boolean>, saving: MutableState<Boolean>, cfg: MutableState<JsonObject?>,
) {
    // The merchant name is only trimmed here; no tag stripping is done, unlike the screen's own
    // save.
    val r = Api.post("panel/payment-config-save", mapOf("branch_id" to bid, "terminal" to terminal.value.trim(),
        "merch_name" to merchName.value.trim(), "osgb_key" to gatewayKey.value.trim(),
        "test" to (if (test.value) 1 else 0), "enabled" to (if (enabled.value) 1 else 0)))
    // saving is reset before the result is checked, so the caller is expected to have set it to
    // true. On failure, return Toast.show exits early, skipping the key clear and the re-fetch.
    saving.value = false
    if (r !is ApiResult.Ok) return Toast.show(tr("toast_network"))
    // After a successful save the config is fetched again. cfg changes only if that fetch is Ok,
    // and becomes null if its result isn't a JsonObject.
    Toast.show(tr("toast_saved")); gatewayKey.value = ""
    (Api.get("panel/payment-config-get", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { cfg.value = it.result as? JsonObject }
}

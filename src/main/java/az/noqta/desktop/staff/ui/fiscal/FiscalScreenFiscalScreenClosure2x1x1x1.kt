/*
 * Renders the fiscal-device settings card for one branch and saves it. The first class draws a
 * provider picker. For the chosen provider it shows only the connection fields that provider uses,
 * followed by cashier, department, mode and three switches. Every field is bound to a MutableState
 * object that the caller holds. The save button sets saving to true and launches the second class
 * on the given scope. That class sends every field to the repository, updates configured and the
 * saved-secret flags, clears the typed secrets and finally sets saving back to false.
 */
package az.noqta.desktop.staff.ui.fiscal

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSwitch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card body whose fields all read and write the MutableState objects passed in. The values
 * therefore outlive this object, and the save step later reads exactly what was typed here.
 */
internal class FiscalScreenFiscalScreenClosure2x1x1x1(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val branchId: Int,
    private val provider: MutableState<String>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val merchantId: MutableState<String>,
    private val hasMerchant: MutableState<Boolean>,
    private val key: MutableState<String>,
    private val hasKey: MutableState<Boolean>,
    private val path: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val hasPassword: MutableState<Boolean>,
    private val cashier: MutableState<String>,
    private val department: MutableState<String>,
    private val fiscalMode: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val testDevice: MutableState<Boolean>,
    private val autoFiscal: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val configured: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    /**
     * The provider flags are recomputed on each composition from provider.value, so picking
     * another provider swaps the visible fields at once. Fields that become hidden keep their
     * earlier values.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // NBA: `username` fieldi factory nömrəsinə, `password` PIN-ə
        // dəyişir, `path` gizlənir.
        val providers =
            listOf(
                    "smartone" to tr("fiscal_provider_smartone"),
                    "caspos" to tr("fiscal_provider_caspos"),
                    "ekassam_v0" to tr("fiscal_provider_ekassam_v0"),
                    "ekassam_v1" to tr("fiscal_provider_ekassam_v1"),
                    "omnicashier" to tr("fiscal_provider_omnicashier"),
                )
                .let {
                    // "nba" joins the list only when it is already the current provider. The
                    // picker can display it, but there is no entry for switching to it from
                    // another provider.
                    if (provider.value == "nba") it + ("nba" to wt("fiscal_provider_nba")) else it
                }
        DPicker(tr("fiscal_provider"), providers, provider.value) { provider.value = it }
        val isEkassam = provider.value == "ekassam_v0" || provider.value == "ekassam_v1"
        val isNba = provider.value == "nba"
        // Login fields show for caspos, omnicashier and nba. For example, provider "caspos" gives
        // isEkassam false, isNba false and needsLogin true.
        val needsLogin = provider.value == "caspos" || provider.value == "omnicashier" || isNba
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The host is trimmed on every edit, so surrounding whitespace never reaches state.
            // The save button's enabled check depends on this value being non-blank.
            DField(
                tr("fiscal_host"),
                host.value,
                { host.value = it.trim() },
                Modifier.weight(2f),
            )
            // Only digits are kept, capped at five, so typing "80a081" stores "80081". The
            // placeholder is shown per provider but is never written to state, so an empty port is
            // saved as empty.
            DField(
                tr("fiscal_port"),
                port.value,
                { port.value = it.filter { c -> c.isDigit() }.take(5) },
                Modifier.weight(1f),
                placeholder =
                    when {
                        provider.value == "caspos" -> "5544"
                        isEkassam -> "9876"
                        provider.value == "omnicashier" -> "8989"
                        isNba -> "9898"
                        else -> "8008"
                    },
                numeric = true,
            )
        }
        // At most one credential group is drawn: merchant ID for smartone, key and path for
        // ekassam, or login for the needsLogin providers. Values typed under another provider stay
        // in state and are still sent on save.
        if (provider.value == "smartone") {
            DField(
                tr("fiscal_merchant_id"),
                merchantId.value,
                { merchantId.value = it.trim() },
                Modifier.fillMaxWidth(),
                note = if (hasMerchant.value) tr("fiscal_secret_saved") else null,
            )
        } else if (isEkassam) {
            // The key is cleared after each successful save, so the hasKey note is what tells the
            // user a key is already stored.
            DField(
                tr("fiscal_key"),
                key.value,
                { key.value = it.trim() },
                Modifier.fillMaxWidth(),
                secret = true,
                note = if (hasKey.value) tr("fiscal_secret_saved") else null,
            )
            // The path placeholder depends on the ekassam version, "api/v1" for ekassam_v1 and
            // "api" otherwise.
            DField(
                tr("fiscal_path"),
                path.value,
                { path.value = it.trim() },
                Modifier.fillMaxWidth(),
                placeholder = if (provider.value == "ekassam_v1") "api/v1" else "api",
            )
        } else if (needsLogin) {
            DField(
                if (isNba) wt("fiscal_nba_factory") else tr("fiscal_username"),
                username.value,
                { username.value = it.trim() },
                Modifier.fillMaxWidth(),
            )
            // Unlike the username, the password is stored untrimmed, so leading or trailing spaces
            // in it are kept.
            DField(
                if (isNba) wt("fiscal_nba_pin") else tr("fiscal_password"),
                password.value,
                { password.value = it },
                Modifier.fillMaxWidth(),
                secret = true,
                note = if (hasPassword.value) tr("fiscal_secret_saved") else null,
            )
            if (!isNba) {
                DField(
                    tr("fiscal_path"),
                    path.value,
                    { path.value = it.trim() },
                    Modifier.fillMaxWidth(),
                    placeholder = if (provider.value == "omnicashier") "v2" else "",
                )
            }
        }
        // Cashier and department are stored and sent exactly as typed, without trimming.
        DField(
            tr("fiscal_cashier"),
            cashier.value,
            { cashier.value = it },
            Modifier.fillMaxWidth(),
        )
        DField(
            tr("fiscal_department"),
            department.value,
            { department.value = it },
            Modifier.fillMaxWidth(),
        )
        // Only the two mode keys "all" and "selective" can be picked here.
        DPicker(
            tr("fiscal_mode_label"),
            listOf(
                "all" to tr("fiscal_mode_all"),
                "selective" to tr("fiscal_mode_selective"),
            ),
            fiscalMode.value,
        ) {
            fiscalMode.value = it
        }
        DSwitch(tr("fiscal_enabled"), enabled.value, { enabled.value = it })
        DSwitch(tr("fiscal_test_device"), testDevice.value, { testDevice.value = it })
        // Automatic fiscalization while online. Applied to the live
        // coordinator immediately.
        DSwitch(
            tr("fiscal_auto_online"),
            autoFiscal.value,
            {
                // autoFiscal is not among the values passed to the save step. It lives only in
                // this state and on the coordinator.
                autoFiscal.value = it
                FiscalCoordinator.autoFiscalOnline = it
            },
            hint = tr("fiscal_auto_online_hint"),
        )
        // The button is enabled only when host is non-blank. Saving is set to true before the
        // launch, so the loading state covers the whole request until the save step resets it.
        DButton(
            tr("fiscal_save"),
            Icons.Outlined.Save,
            kind = BtnKind.Primary,
            enabled = host.value.isNotBlank(),
            loading = saving.value,
            onClick = {
                saving.value = true
                scope.launch(
                    block =
                        FiscalScreenFiscalScreenClosure2x1x1x1x15x1x1(
                            repo,
                            branchId,
                            provider,
                            host,
                            port,
                            path,
                            username,
                            password,
                            merchantId,
                            key,
                            cashier,
                            department,
                            testDevice,
                            enabled,
                            fiscalMode,
                            configured,
                            hasMerchant,
                            hasPassword,
                            hasKey,
                            saving,
                        )
                )
            },
        )
    }
}

/** Saves the settings; the secrets typed are sent once and then only flagged as stored. */
internal class FiscalScreenFiscalScreenClosure2x1x1x1x15x1x1(
    private val repo: Repository, private val branchId: Int,
    private val provider: MutableState<String>, private val host: MutableState<String>, private val port: MutableState<String>,
    private val path: MutableState<String>, private val username: MutableState<String>, private val password: MutableState<String>,
    private val merchantId: MutableState<String>, private val key: MutableState<String>, private val cashier: MutableState<String>,
    private val department: MutableState<String>, private val testDevice: MutableState<Boolean>, private val enabled: MutableState<Boolean>,
    private val fiscalMode: MutableState<String>, private val configured: MutableState<Boolean>, private val hasMerchant: MutableState<Boolean>,
    private val hasPassword: MutableState<Boolean>, private val hasKey: MutableState<Boolean>, private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Makes one save request and branches on its ApiResult. Both branches then fall through to
     * resetting saving.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Host, port and path are trimmed again here; every other field is sent as held. Fields
        // hidden for the current provider are included as well.
        when (val r = repo.fiscalConfigSave(branchId, provider.value, host.value.trim(), port.value.trim(), path.value.trim(),
            username.value, password.value, merchantId.value, key.value, cashier.value, department.value, "",
            testDevice.value, enabled.value, fiscalMode.value)) {
            is ApiResult.Success -> {
                configured.value = true
                // If data is null, the flags keep their previous values. The "== true" comparisons
                // turn a missing flag into false.
                r.data?.let { c -> hasMerchant.value = c.has_merchant_id == true; hasPassword.value = c.has_password == true; hasKey.value = c.has_key == true }
                // The typed secrets are cleared only on success. On error they stay in the fields
                // so the user can resend them.
                password.value = ""; merchantId.value = ""; key.value = ""
                // runCatching discards both the result and any exception from the forced check, so
                // the toast and the saving reset still run.
                runCatching { FiscalCoordinator.isEnabled(branchId, force = true) }
                Toast.show(tr("fiscal_saved"))
            }
            is ApiResult.Error -> Toast.show(r.message)
        }
        // This line is reached after both the success and error branches, ending the loading state
        // on the button.
        saving.value = false
    }
}

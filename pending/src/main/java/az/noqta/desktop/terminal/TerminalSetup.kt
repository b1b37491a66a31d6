package az.noqta.desktop.terminal;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.DisposableEffect;
import androidx.compose.runtime.LaunchedEffect;
import androidx.compose.runtime.remember;
import androidx.compose.runtime.rememberCoroutineScope;
import androidx.compose.runtime.mutableStateOf;

import az.noqta.desktop.core.Api;
import az.noqta.desktop.core.objs;
import az.noqta.desktop.core.s;
import az.noqta.desktop.core.tr;

/**
 * Terminalin birdəfəlik quraşdırılması: sahib girişi, filial seçimi və masa forması.
 */
@Composable
fun TerminalSetupScreen() {
    val scope = rememberCoroutineScope()

    val ownerToken = remember { mutableStateOf<String?>(null) }
    val digits = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val otpNeeded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val branches = remember { mutableStateOf<List<Pair<Int, String>>?>(null) }
    val branch = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val zones = remember { mutableStateOf<List<String>>(emptyList()) }
    val defaultName = tr("desk_term_default_name")
    // The translated default is read only on first composition.
    val name = remember { mutableStateOf(defaultName) }
    val zone = remember { mutableStateOf("") }

    // Sahib sessiyasını sıfırlayıb giriş formasına qayıdır.
    fun backToLogin() {
        ownerToken.value = null
        branches.value = null; branch.value = null
        // The digits field is kept, so the owner does not retype it.
        password.value = ""; otp.value = ""; otpNeeded.value = false
        error.value = null
    }

    // Filial dəyişəndə zonalar panel/table-list siyahısından yenilənir.
    LaunchedEffect(branch.value?.first) {
        val bid = branch.value?.first ?: return@LaunchedEffect
        val tok = ownerToken.value ?: return@LaunchedEffect
        // The zone is cleared before the fetch so a zone from the previous branch is never
        // submitted with the new one.
        zone.value = ""
        val res = Api.getAs(tok, "panel/table-list", mapOf("branch_id" to bid))
        // A failed request leaves an empty zone list. Zones are trimmed, blanks dropped and
        // duplicates merged.
        zones.value = if (res.ok) res.result.objs()
            .map { it.s("zone").trim() }.filter { it.isNotEmpty() }.distinct()
        else emptyList()
    }

    // Ekrandan çıxarkən sahib sessiyası sıfırlanır.
    DisposableEffect(Unit) {
        // Leaving the screen runs the same reset as Back, so the owner token, password and OTP do
        // not outlive the setup screen.
        onDispose { backToLogin() }
    }

    SetupFrame {
        val bs = branches.value
        if (ownerToken.value != null && bs != null) {
            // --- Filial seçimi ---
            if (branch.value == null) {
                SetupBranchList(
                    branches = bs,
                    error = error.value,
                    onSelect = { branch.value = it; error.value = null },
                    onBack = remember { ::backToLogin },
                )
            } else {
                // --- Masa forması ---
                SetupForm(
                    branchName = branch.value!!.second,
                    name = name.value,
                    onNameChange = { name.value = it.take(40) },
                    zones = zones.value,
                    zone = zone.value,
                    onZoneChange = { zone.value = it },
                    deviceName = TerminalDevice.deviceName,
                    error = error.value,
                    busy = busy.value,
                    onSubmit = remember(scope) {
                        // The callback is built once per scope and receives the state holders
                        // themselves, not snapshots of their values.
                        deviceAction(scope, branch, ownerToken, busy, name, error, zone)
                    },
                    onBack = {
                        // Filial axınında geri — birdən çox filial varsa siyahıya, yoxsa daxil formasına.
                        if (bs.size > 1) {
                            // The branch list is still loaded, so clearing the selection shows it
                            // again.
                            branch.value = null; error.value = null
                        } else {
                            // With one branch there is no list to go back to, so the owner session
                            // is reset.
                            backToLogin()
                        }
                    },
                )
            }
        } else {
            // --- Sahib girişi ---
            SetupLoginCard(
                digits = digits.value,
                onDigitsChange = { digits.value = it },
                password = password.value,
                onPasswordChange = { password.value = it },
                otpNeeded = otpNeeded.value,
                otp = otp.value,
                onOtpChange = { otp.value = it.filter { c -> c.isDigit() }.take(8) },
                notice = TerminalDevice.notice?.let { tr(it) },
                error = error.value,
                busy = busy.value,
                onLogin = remember(scope) {
                    // As with submit, state holders are passed so the action can set the token,
                    // branches and OTP flag.
                    loginAction(scope, digits, password, busy, error, otp, otpNeeded, ownerToken, branches, branch)
                },
            )
        }
    }
}

package az.noqta.desktop.terminal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun signIn(
    scope: CoroutineScope,
    digits: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    otp: MutableState<String>,
    otpNeeded: MutableState<Boolean>,
    ownerToken: MutableState<String?>,
    branches: MutableState<List<Pair<Int, String>>>,
    branch: MutableState<Pair<Int, String>?>,
) {
    // Submission needs at least 9 digits and a non-blank password, and is ignored while a request
    // is running, which blocks double submits.
    if (readDigits(digits).length < 9 || readPassword(password).isBlank() || readBusy(busy)) return
    setBusy(busy, true); setError(error, null)
    scope.launch {
        val result = OwnerLogin.run(
            readDigits(digits),
            readPassword(password),
            readOtp(otp).takeIf { readOtpNeeded(otpNeeded) },
        )
        when (result) {
            is OwnerLogin.Ok -> {
                setOwnerToken(ownerToken, result.token); TerminalDevice.setNotice(null)
                setBusy(busy, false)
                loadBranches(scope, busy, error, branches, branch, result.token)
            }
            is OwnerLogin.NeedOtp -> {
                // Later signIn calls will include the entered code, because otpNeeded stays true.
                setOtpNeeded(otpNeeded, true); setError(error, result.message); setBusy(busy, false)
            }
            is OwnerLogin.Err -> {
                setError(error, result.message); setBusy(busy, false)
            }
        }
    }
}

internal fun connect(
    scope: CoroutineScope,
    branch: MutableState<Pair<Int, String>?>,
    ownerToken: MutableState<String?>,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    error: MutableState<String?>,
    zone: MutableState<String>,
) {
    // Without a picked branch, an owner token or a name, or while busy, this returns silently.
    val picked = readBranch(branch) ?: return
    val exchange = readOwnerToken(ownerToken) ?: return
    if (readBusy(busy) || readName(name).isBlank()) return
    setBusy(busy, true); setError(error, null)
    scope.launch {
        // Registration is authorized with the owner's token, not with a device credential.
        val result = Api.postAs(
            exchange,
            "mapi/terminal-register",
            mapOf(
                "branch_id" to picked.first,
                "name" to readName(name).trim(),
                "zone" to readZone(zone),
                "device_name" to TerminalDevice.deviceName,
                "platform" to "windows",
            ),
        )
        when (result) {
            is ApiResult.Err -> setError(error, result.message)
            is ApiResult.Ok -> {
                val data = obj(result.result)
                val device = TerminalDevice.fromRegister(data)
                val identity = AppState.parseIdentity(data)
                if (device == null || identity == null) {
                    setError(error, tr("login_unexpected_response"))
                } else {
                    TerminalDevice.save(
                        device.copy(
                            branchTitle = device.branchTitle.ifBlank { picked.second },
                        ),
                    )
                    // The owner token is dropped only after the device is saved.
                    TerminalDevice.forget(exchange)
                    setOwnerToken(ownerToken, null)
                    // The role and flags are forced, whatever the response says.
                    AppState.set(identity.copy(role = "branch", isTerminal = true, isOwner = false))
                }
            }
        }
        // Busy is cleared on every outcome.
        setBusy(busy, false)
    }
}

// Clears the owner's credentials and login state when the setup screen leaves composition.
internal fun DisposableEffectScope.disposeEffect(
    ownerToken: MutableState<String?>,
    branches: MutableState<List<Pair<Int, String>>>,
    branch: MutableState<Pair<Int, String>?>,
    password: MutableState<String>,
    otp: MutableState<String>,
    otpNeeded: MutableState<Boolean>,
    error: MutableState<String?>,
): DisposableEffectResult =
    onDispose {
        ownerToken.value = null; branches.value = emptyList<Pair<Int, String>>(); branch.value = null
        password.value = ""; otp.value = ""; otpNeeded.value = false; error.value = null
    }

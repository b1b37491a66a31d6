package az.noqta.desktop.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
fun TerminalSetupScreen(
    /** Called with the chosen branch term id and branch name once setup is complete. */
    onReady: (id: Int, title: String) -> Unit,
) {
    val scope = rememberCoroutineScope()

    var ownerToken by remember { mutableStateOf<String?>(null) }   // null = login step
    var purpose by remember { mutableStateOf("staff") }            // staff | customer
    var digits by remember { mutableStateOf("") }                  // phone without +994
    var password by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var otpNeeded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    var branches by remember { mutableStateOf<List<Pair<Int, String>>?>(null) }
    var branch by remember { mutableStateOf<Pair<Int, String>?>(null) }

    var zones by remember { mutableStateOf(listOf("Filial")) }
    var name by remember { mutableStateOf("Kassa 1") }
    var zone by remember { mutableStateOf("") }
    var claim by remember { mutableStateOf<TerminalClaim?>(null) }

    fun backToLogin() {
        // The device record tied to the owner token is dropped before the token is cleared.
        ownerToken?.let { TerminalDevice.forget(it) }
        ownerToken = null
        // Clears the shared Api token so no later call goes out as the signed-out owner.
        Api.setToken(null)
        branches = null; branch = null
        password = ""; otp = ""; otpNeeded = false; error = null
    }

    fun loadBranches(token: String) {
        scope.launch {
            busy = true
            val res = Api.getAs(token, "mapi/branch-list")
            busy = false
            if (res.ok) {
                val list = objs(res.result).map { i(it, "id") to s(it, "title") }
                branches = list
                // a single branch is selected right away
                if (list.size == 1) branch = list.first()
            } else error = res.message
        }
    }

    fun signIn() {
        val phone = "${TerminalDevice.COUNTRY_CODE}$digits"
        // The phone string is built first, but nothing is sent unless digits reach
        // TerminalDevice.NATIONAL_LENGTH and a password is given; too short input returns
        // silently.
        if (digits.length < TerminalDevice.NATIONAL_LENGTH || password.isEmpty()) return
        scope.launch {
            busy = true; error = null
            val res = Api.postAuth("auth/login", TerminalDevice.credentials(purpose, phone, password))
            busy = false
            // A failed login whose message mentions OTP, in any case, opens the code step instead
            // of showing an error.
            if (res.ok) {
                ownerToken = s(res.result, "token")
                // The token is passed as a value because a delegated local var cannot be
                // smart-cast to non-null.
                loadBranches(ownerToken!!)
            } else if (res.message.contains("OTP", ignoreCase = true)) {
                otpNeeded = true; error = null
            } else {
                error = res.message
            }
        }
    }

    fun verify() {
        // Verification resends the same purpose, phone and password, now with the OTP.
        val phone = "${TerminalDevice.COUNTRY_CODE}$digits"
        scope.launch {
            busy = true; error = null
            val res = Api.postAuth("auth/login/verify",
                TerminalDevice.credentials(purpose, phone, password, otp))
            busy = false
            if (res.ok) {
                ownerToken = s(res.result, "token")
                otpNeeded = false
                loadBranches(ownerToken!!)
            } else error = res.message
        }
    }

    fun claim() {
        // Claiming needs both a signed-in owner and a chosen branch; otherwise nothing happens.
        val token = ownerToken ?: return
        val term = branch ?: return
        scope.launch {
            busy = true; error = null
            val res = Api.postAs(token, "mapi/terminal/device/claim", TerminalDevice.claimParams(
                branchTerm = term.first, branchTitle = term.second,
                name = name, zone = zone,
            ))
            busy = false
            if (res.ok) {
                val data = res.result as? JsonObject
                claim = TerminalClaim(
                    deviceToken = s(data, "deviceToken"),
                    deviceId = i(data, "deviceId"),
                    branchTerm = s(data, "branchTerm"),
                    branchTitle = s(data, "branchTitle"),
                    name = s(data, "name"),
                )
                // From here on, Api calls carry the claimed device's header rather than the owner
                // token.
                Api.setToken(TerminalDevice.claimHeader(claim!!.deviceToken))
            } else error = res.message
        }
    }

}

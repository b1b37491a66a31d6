/*
 * Runs a one-time terminal setup flow in Compose: an owner signs in, with an extra one-time-code
 * step when the server asks for it, then picks a branch and fills in a form naming the terminal
 * and its zone, after which the device is tied to that branch. TerminalSetupScreen keeps all state
 * in remembered MutableState holders and passes them by reference to top-level helpers
 * (loadBranches, signIn, connect, backToLogin), which update them from coroutines on the screen's
 * scope. The step shown is worked out on every recomposition from just three holders: ownerToken,
 * branches and branch. A successful sign-in must be followed by loadBranches, and registering or
 * claiming needs both an owner token and a chosen branch. SetupFrame, SetupLoginCard,
 * SetupBranchList and SetupForm only draw the values and callbacks they are given.
 */
package az.noqta.desktop.terminal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPhoneField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll
import az.noqta.desktop.ui.login.LangRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Terminalin birdəfəlik quraşdırılması: sahib girişi, filial seçimi və masa forması.
 * Without [onReady] the owner signs in with mapi/login and the device is registered
 * (mapi/terminal-register); with it, the sign-in goes through auth/login (+ auth/login/verify)
 * and the device is claimed (mapi/terminal/device/claim).
 */
@Composable
fun TerminalSetupScreen(
    /** Called with the chosen branch term id and branch name once setup is complete. */
    onReady: ((id: Int, title: String) -> Unit)? = null,
) {
    // This scope is tied to the composition, so a request still in flight is cancelled when the
    // screen leaves and never writes to stale state afterwards.
    val scope = rememberCoroutineScope()

    // A non-null value means the owner is signed in. It is set by a successful sign-in or verify
    // and cleared again by claim, connect or backToLogin.
    val ownerToken = remember { mutableStateOf<String?>(null) }   // null = login step
    val purpose = remember { mutableStateOf("staff") }            // staff | customer
    val digits = remember { mutableStateOf("") }                  // phone without +994
    val password = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val otpNeeded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val branches = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val branch = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val zones = remember { mutableStateOf<List<String>>(emptyList()) }
    // defaultName is read again on every recomposition, but the remember below keeps only the
    // first value. A later language switch therefore leaves an already shown default name
    // unchanged.
    val defaultName = tr("desk_term_default_name")
    val name = remember { mutableStateOf(defaultName) }
    val zone = remember { mutableStateOf("") }
    // Holds the parsed claim response, and it is set before the shared Api token is switched to
    // the device header built from it.
    val claim = remember { mutableStateOf<TerminalClaim?>(null) }

    // Builds the full phone number by putting the country code in front of the national digits. It
    // sends nothing while the digits are shorter than NATIONAL_LENGTH or the password is empty.
    fun signIn() {
        val phone = "${TerminalDevice.COUNTRY_CODE}${digits.value}"
        if (digits.value.length < TerminalDevice.NATIONAL_LENGTH || password.value.isEmpty()) return
        scope.launch {
            busy.value = true; error.value = null
            val res = Api.postAuth("auth/login", TerminalDevice.credentials(purpose.value, phone, password.value))
            // busy is cleared before the outcome is handled, so loadBranches can set it again for
            // its own request.
            busy.value = false
            if (res.ok) {
                // The branch request below is made with this owner token passed in directly, not
                // through the shared Api token.
                ownerToken.value = s(obj(res.result), "token")
                loadBranches(scope, busy, error, branches, branch, ownerToken.value!!)
            } else if (res.message.contains("OTP", ignoreCase = true)) {
                otpNeeded.value = true; error.value = null
            } else {
                error.value = res.message
            }
        }
    }

    // Sends the same purpose, phone and password again together with the typed code. On success it
    // loads branches just as signIn does.
    fun verify() {
        val phone = "${TerminalDevice.COUNTRY_CODE}${digits.value}"
        scope.launch {
            busy.value = true; error.value = null
            val res = Api.postAuth("auth/login/verify",
                TerminalDevice.credentials(purpose.value, phone, password.value, otp.value))
            busy.value = false
            if (res.ok) {
                ownerToken.value = s(obj(res.result), "token")
                // Clearing otpNeeded hides the code field in case the login card is shown again
                // later.
                otpNeeded.value = false
                loadBranches(scope, busy, error, branches, branch, ownerToken.value!!)
            } else error.value = res.message
        }
    }

    // Returns without a request unless there is both an owner token and a chosen branch. The
    // form's connect button is the only check on the name for this path.
    fun claim() {
        val token = ownerToken.value ?: return
        val term = branch.value ?: return
        scope.launch {
            busy.value = true; error.value = null
            val res = Api.postAs(token, "mapi/terminal/device/claim", TerminalDevice.claimParams(
                branchTerm = term.first, branchTitle = term.second,
                name = name.value, zone = zone.value,
            ))
            busy.value = false
            if (res.ok) {
                val data = obj(res.json)
                claim.value = TerminalClaim(
                    deviceToken = s(data, "deviceToken"),
                    deviceId = i(data, "deviceId"),
                    branchTerm = s(data, "branchTerm"),
                    branchTitle = s(data, "branchTitle"),
                    name = s(data, "name"),
                )
                // The owner token is forgotten and cleared before the shared Api token is switched
                // to the device header, so no later call goes out as the owner. With ownerToken
                // null, the screen shows the login card again if it stays composed after onReady.
                TerminalDevice.forget(token); ownerToken.value = null
                Api.setToken(TerminalDevice.claimHeader(claim.value!!.deviceToken))
                onReady?.invoke(term.first, term.second)
            } else error.value = res.error
        }
    }

    // Filial dəyişəndə zonalar panel/table-list siyahısından yenilənir.
    LaunchedEffect(branch.value?.first) {
        // The effect is keyed on the branch id. Going back to the list sets branch to null and
        // returns here before anything is fetched or cleared.
        val bid = branch.value?.first ?: return@LaunchedEffect
        val tok = ownerToken.value ?: return@LaunchedEffect
        // The zone is reset to empty, which is the all-zones entry in SetupForm's picker, so a
        // zone from the previous branch never carries over.
        zone.value = ""
        val res = Api.getAs(tok, "panel/table-list", mapOf("branch_id" to bid))
        // Zones are trimmed, then blanks are dropped, then duplicates are removed in first-seen
        // order. For example, " Hall ", "Hall", "" and "Terrace" become ["Hall", "Terrace"]. A
        // failed request leaves only the all-zones choice.
        zones.value = if (res.ok) res.result.objs()
            .map { it.s("zone").trim() }.filter { it.isNotEmpty() }.distinct()
        else emptyList()
    }

    // Ekrandan çıxarkən sahib sessiyası sıfırlanır.
    DisposableEffect(Unit) {
        TerminalSetupTerminalSetupScreenLambdaLambdaInlinedOnDisposeClosure40x39x1(ownerToken, branches, branch, password, otp, otpNeeded, error)
    }

    SetupFrame {
        // The branch list is captured once per recomposition; the form's back handler uses its
        // size to choose where to go.
        val bs = branches.value
        // The branch steps need both a token and at least one branch. A successful branch load
        // that returns an empty list therefore keeps the login card on screen, so
        // SetupBranchList's empty hint is never reached from here.
        if (ownerToken.value != null && bs.isNotEmpty()) {
            // --- Filial seçimi ---
            if (branch.value == null) {
                SetupBranchList(
                    branches = bs,
                    error = error.value,
                    onPick = { branch.value = it; error.value = null },
                    onBack = remember { TerminalSetupTerminalSetupScreenClosure3x7x1(ownerToken, branches, branch, password, otp, otpNeeded, error) },
                )
            } else {
                // --- Masa forması ---
                SetupForm(
                    branchTitle = branch.value!!.second,
                    name = name.value,
                    onName = { name.value = it.take(40) },
                    zones = zones.value,
                    zone = zone.value,
                    onZone = { zone.value = it },
                    device = TerminalDevice.deviceName,
                    error = error.value,
                    busy = busy.value,
                    onConnect = if (onReady != null) ::claim else remember(scope) {
                        TerminalSetupTerminalSetupScreenClosure3x10x1(scope, branch, ownerToken, busy, name, error, zone)
                    },
                    onBack = {
                        // Filial axınında geri — birdən çox filial varsa siyahıya, yoxsa daxil formasına.
                        if (bs.size > 1) {
                            // Only the selection and error are cleared here; the name and the
                            // fetched zones stay until the effect runs for the next branch.
                            branch.value = null; error.value = null
                        } else {
                            // With a single branch, that branch was chosen automatically, so a
                            // list step would lead straight back to this form; Back ends the owner
                            // session instead.
                            backToLogin(ownerToken, branches, branch, password, otp, otpNeeded, error)
                        }
                    },
                )
            }
        } else {
            // --- Sahib girişi ---
            SetupLoginCard(
                digits = digits.value,
                onDigits = { digits.value = it },
                password = password.value,
                onPassword = { password.value = it },
                otpNeeded = otpNeeded.value,
                otp = otp.value,
                onOtp = { otp.value = it.filter { c -> c.isDigit() }.take(8) },
                notice = TerminalDevice.notice?.let { tr(it) },
                error = error.value,
                busy = busy.value,
                onSubmit = if (onReady != null) { { if (otpNeeded.value) verify() else signIn() } } else remember(scope) {
                    TerminalSetupTerminalSetupScreenClosure3x5x1(scope, digits, password, busy, error, otp, otpNeeded, ownerToken, branches, branch)
                },
            )
        }
    }
}

/** Loads the owner's branches; a single branch is selected right away. */
internal fun loadBranches(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    branches: MutableState<List<Pair<Int, String>>>,
    branch: MutableState<Pair<Int, String>?>,
    token: String,
) {
    // The error is not cleared before this request. On failure the previous branch list stays and
    // the message is shown.
    scope.launch {
        busy.value = true
        val res = Api.getAs(token, "mapi/branch-list")
        busy.value = false
        if (res.ok) {
            // Each branch becomes an (id, title) pair, the same shape the screen's branch holder
            // and the claim call use.
            val list = objs(res.result).map { i(it, "id") to s(it, "title") }
            branches.value = list
            // a single branch is selected right away
            if (list.size == 1) branch.value = list.first()
        } else error.value = res.message
    }
}

// The setup actions read and write the screen's state holders through these.
private fun readDigits(s: MutableState<String>) = s.value
private fun readPassword(s: MutableState<String>) = s.value
private fun readOtp(s: MutableState<String>) = s.value
private fun readName(s: MutableState<String>) = s.value
private fun readZone(s: MutableState<String>) = s.value
private fun readBusy(s: MutableState<Boolean>) = s.value
private fun readOtpNeeded(s: MutableState<Boolean>) = s.value
private fun readOwnerToken(s: MutableState<String?>) = s.value
private fun readBranch(s: MutableState<Pair<Int, String>?>) = s.value
/**
 * These setters are the only writes the sign-in and connect helpers make to the shared holders.
 */
private fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setOtpNeeded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }
private fun setOwnerToken(s: MutableState<String?>, v: String?) { s.value = v }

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
    // Requires at least 9 digits and a non-blank password, and does nothing while a request is
    // busy. Enter in any field can call this even while the button is disabled, so this guard is
    // what stops a double submit.
    if (readDigits(digits).length < 9 || readPassword(password).isBlank() || readBusy(busy)) return
    // busy is set before the coroutine starts, so a second submit in the same frame already finds
    // it true and returns.
    setBusy(busy, true); setError(error, null)
    scope.launch {
        val result = OwnerLogin.run(
            readDigits(digits),
            readPassword(password),
            readOtp(otp).takeIf { readOtpNeeded(otpNeeded) },
        )
        when (result) {
            is OwnerLogin.Ok -> {
                // A successful sign-in also clears the device notice, so it is not shown again if
                // the login card returns.
                setOwnerToken(ownerToken, result.token); TerminalDevice.setNotice(null)
                // busy is released first because loadBranches sets it again for the branch
                // request.
                setBusy(busy, false)
                loadBranches(scope, busy, error, branches, branch, result.token)
            }
            is OwnerLogin.NeedOtp -> {
                // For NeedOtp, the server's message is shown as the error text while the code
                // field appears.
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
    // Registering needs a picked branch and an owner token. A missing one ends the call without
    // any feedback.
    val picked = readBranch(branch) ?: return
    val exchange = readOwnerToken(ownerToken) ?: return
    // A blank name or a request in flight also stops the call, matching the connect button's
    // enabled rule.
    if (readBusy(busy) || readName(name).isBlank()) return
    setBusy(busy, true); setError(error, null)
    scope.launch {
        // The request is made with the owner token. The name is sent trimmed, and an empty zone
        // stands for all zones.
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
                // If either the device record or the identity cannot be read, a generic error is
                // shown and the owner stays signed in, so the user can press connect again.
                if (device == null || identity == null) {
                    setError(error, tr("login_unexpected_response"))
                } else {
                    // A blank branch title from the server is replaced with the picked one. For
                    // example, a saved title of "" with the pick (7, "Main") is stored as "Main".
                    TerminalDevice.save(
                        device.copy(
                            branchTitle = device.branchTitle.ifBlank { picked.second },
                        ),
                    )
                    // The owner session is dropped only after the device record is saved, and the
                    // app identity is switched to a terminal branch role last.
                    TerminalDevice.forget(exchange)
                    setOwnerToken(ownerToken, null)
                    AppState.set(identity.copy(role = "branch", isTerminal = true))
                }
            }
        }
        // busy is released for both outcomes, because this line runs after the when block.
        setBusy(busy, false)
    }
}

// Sahib sessiyasını sıfırlayıb giriş formasına qayıdır: clears the owner's credentials and login
// state (on Back, and when the setup screen leaves composition).
internal fun backToLogin(
    ownerToken: MutableState<String?>,
    branches: MutableState<List<Pair<Int, String>>>,
    branch: MutableState<Pair<Int, String>?>,
    password: MutableState<String>,
    otp: MutableState<String>,
    otpNeeded: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The device record tied to the owner token is dropped before the token is cleared, and the
    // shared Api token is cleared so no later call goes out as the signed-out owner.
    ownerToken.value?.let { TerminalDevice.forget(it); Api.setToken(null) }
    // digits is left untouched, so the phone number stays filled in when the login card comes
    // back.
    ownerToken.value = null; branches.value = emptyList<Pair<Int, String>>(); branch.value = null
    password.value = ""; otp.value = ""; otpNeeded.value = false; error.value = null
}

@Composable
fun SetupFrame(content: @Composable ColumnScope.() -> Unit) {
    // A fixed 440dp card is centred on a full-screen gradient. Its column scrolls so that taller
    // content, such as the login card with the code field, stays reachable.
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(TermColors.navy, TermColors.navyEnd))), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(NQ.white)
                .touchVScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource("icon-staff.png"), null, Modifier.size(56.dp).clip(RoundedCornerShape(13.dp)))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Noqta Terminal", style = inter(22.sp, FontWeight.Bold, NQ.black))
                    Text(tr("desk_term_setup_title"), style = inter(13.5.sp, FontWeight.Medium, NQ.tealText))
                }
            }
            // The content runs inside this column's scope, so every element a step emits gets the
            // 14dp spacing and left alignment.
            content()
            // language picker shared with the login screen
            LangRow(Modifier.align(Alignment.CenterHorizontally))
            Text("v1.0.15", modifier = Modifier.align(Alignment.CenterHorizontally), style = inter(11.sp, color = NQ.faint))
        }
    }
}

/**
 * Draws the login step from its values only and holds no state of its own. Enter in the phone,
 * password or code field calls onSubmit directly, while the button adds its own enabled rule.
 */
@Composable
fun SetupLoginCard(
    digits: String, onDigits: (String) -> Unit,
    password: String, onPassword: (String) -> Unit,
    otpNeeded: Boolean, otp: String, onOtp: (String) -> Unit,
    notice: String?, error: String?, busy: Boolean, onSubmit: () -> Unit,
) {
    notice?.let { DNotice(it, false) }
    Text(
        tr("desk_term_setup_hint"),
        style = inter(13.5.sp, color = NQ.text2),
    )
    DPhoneField(
        label = tr("login_phone_label"),
        digits = digits,
        onDigits = onDigits,
        onSubmit = onSubmit,
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            tr("login_password_label"),
            style = inter(12.sp, FontWeight.Medium, NQ.gray),
        )
        DInput(
            value = password,
            onValueChange = onPassword,
            modifier = Modifier.fillMaxWidth(),
            password = true,
            onDone = onSubmit,
        )
    }
    // The code field appears only after the server has asked for a code. Its placeholder shows six
    // digits, while the screen's filter allows up to eight.
    if (otpNeeded) {
        Text(
            tr("login_otp_hint"),
            style = inter(12.5.sp, color = NQ.text2),
        )
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                tr("login_otp_label"),
                style = inter(12.sp, FontWeight.Medium, NQ.gray),
            )
            DInput(
                value = otp,
                onValueChange = onOtp,
                modifier = Modifier.fillMaxWidth(),
                placeholder = "000000",
                onDone = onSubmit,
            )
        }
    }
    error?.let { DNotice(it) }
    // The button turns on only at exactly 9 digits and a non-blank password, and it shows the busy
    // state while a request is running.
    DButton(
        text = tr("login_sign_in"),
        kind = BtnKind.Primary,
        enabled = digits.length == 9 && password.isNotBlank(),
        loading = busy,
        modifier = Modifier.fillMaxWidth(),
        onClick = onSubmit,
    )
}

/**
 * Lists the branches to pick from, with a hint when there are none, an optional error notice
 * and a back button.
 */
@Composable
fun SetupBranchList(
    branches: List<Pair<Int, String>>,
    error: String?,
    onPick: (Pair<Int, String>) -> Unit,
    onBack: () -> Unit,
) {
    Text(tr("desk_term_pick_branch"), style = inter(15.sp, FontWeight.SemiBold, NQ.black))
    // The hint is shown only for an empty list; the header and the back button are still drawn
    // below it.
    if (branches.isEmpty()) {
        Text(
            tr("branchpicker_empty"),
            style = inter(13.sp, color = NQ.gray),
            textAlign = TextAlign.Center,
        )
    }
    // Each row passes its whole (id, title) pair to onPick, so the caller gets both the id for
    // requests and the title for display.
    branches.forEach { b ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                    .clickable(onClick = { onPick(b) })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(Icons.Outlined.Storefront, null, Modifier.size(22.dp), tint = NQ.tealDark)
            Spacer(Modifier.width(12.dp))
            Text(b.second, Modifier.weight(1f), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            Icon(Icons.Outlined.ChevronRight, null, tint = NQ.faint)
        }
    }
    if (error != null) DNotice(error)
    DButton(tr("back"), icon = Icons.AutoMirrored.Outlined.ArrowBack, kind = BtnKind.Ghost, onClick = onBack)
}

// Part of a larger file that holds the terminal setup screen. This part
// defines SetupForm, the composable that draws the branch header, the
// name and zone fields, the device line, the error notice and the
// connect and back buttons.

@Composable
fun SetupForm(
    branchTitle: String,
    name: String,
    onName: (String) -> Unit,
    zones: List<String>,
    zone: String,
    onZone: (String) -> Unit,
    device: String,
    error: String?,
    busy: Boolean,
    onConnect: () -> Unit,
    onBack: () -> Unit,
) {
    // Draws the final step: the chosen branch's title as a header, the name field, the zone
    // picker, the device line, any error and the connect and back buttons, all driven by its
    // parameters.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Storefront, null, modifier = Modifier.size(20.dp), tint = NQ.TealDark)
        Spacer(Modifier.width(8.dp))
        Text(branchTitle, style = inter(15.sp, FontWeight.SemiBold, NQ.Black))
    }
    DField(tr("desk_term_name"), name, onName)
    // An empty value is put in front of the fetched zones as the all-zones choice. For example,
    // zones ["Hall"] give [("", all zones), ("Hall", "Hall")], so an empty zone selects the first
    // entry.
    DPicker(
        tr("desk_term_zone"),
        listOf("" to tr("desk_term_all_zones")) + zones.map { it to it },
        zone, onZone, Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Computer, null, modifier = Modifier.size(15.dp), tint = NQ.Faint)
        Spacer(Modifier.width(6.dp))
        // The device string is passed in as an argument to the text key rather than shown on its
        // own.
        Text(tr("desk_term_device", device), style = inter(12.sp, color = NQ.Gray))
    }
    error?.let { DNotice(it) }
    // Connect is enabled only for a non-blank name. For the claim path this is the only name check
    // before sending.
    DButton(tr("desk_term_connect"), kind = BtnKind.Primary, enabled = name.isNotBlank(), busy = busy, modifier = Modifier.fillMaxWidth(), onClick = onConnect)
    DButton(tr("back"), Icons.AutoMirrored.Outlined.ArrowBack, BtnKind.Ghost, onClick = onBack)
}


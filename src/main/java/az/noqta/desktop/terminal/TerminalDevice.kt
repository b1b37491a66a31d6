/*
 * Keeps this PC's terminal pairing as a TermConf held in Compose state, so the UI observes it;
 * restore loads it, save writes it sealed through TokenBox, and wipe removes it. fromRegister
 * builds a config from a server reply, and merge folds later replies into an existing one, as
 * refreshInfo does with mapi/terminal-info. Staff sign in on the terminal by PIN or card through
 * personLogin, which replaces AppState's session. lock returns AppState to the terminal's venue
 * session and releases the staff token on a background IO scope.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.TokenBox
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.TerminalStore

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.File
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object TerminalDevice {

    /**
     * Lazy, so AppDirs.data is read only on first use of the file.
     */
    private val file by lazy { File(AppDirs.data, "terminal_device.json") }
    /**
     * The SupervisorJob keeps one failed background call from cancelling the scope for later
     * launches.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    const val SUPPORT = "+994500000000"

    /**
     * Only restore, save and wipe assign it, and readers in Compose recompose on each change.
     */
    var conf: TermConf? by mutableStateOf(null)
        private set

    var notice: String? by mutableStateOf(null)

    /**
     * The JVM name avoids a clash with the setter generated for the notice property, which has the
     * same signature.
     */
    @JvmName("changeNotice") fun setNotice(key: String?) { notice = key }

    /** The owner's phone is this prefix and [NATIONAL_LENGTH] national digits. */
    const val COUNTRY_CODE = "+994"
    const val NATIONAL_LENGTH = 9

    /** The auth/login (and, with [otp], auth/login/verify) form of the claim pairing. */
    fun credentials(purpose: String, phone: String, password: String, otp: String? = null): Map<String, Any?> =
        mapOf("purpose" to purpose, "phone" to phone, "password" to password, "otp" to otp)

    /** The mapi/terminal/device/claim form: the branch, the terminal's name and zone, this PC. */
    fun claimParams(branchTerm: Int, branchTitle: String, name: String, zone: String): Map<String, Any?> =
        mapOf("branch_id" to branchTerm, "branch_title" to branchTitle, "name" to name.trim(), "zone" to zone,
            "device_name" to deviceName, "platform" to "windows")

    /** The bearer the claimed device sends: its device token. */
    fun claimHeader(deviceToken: String): String = deviceToken

    /**
     * Any read, unseal or parse failure leaves conf null, as does a stored config with a blank
     * token, so a missing file means the PC is unpaired.
     */
    fun restore() {
        conf = runCatching {
            Gson().fromJson(TokenBox.open(file.readText()), TermConf::class.java)
        }.getOrNull()?.takeIf { it.token.isNotBlank() }
    }

    /**
     * Memory is updated first; a failed write is ignored, so the pairing then lasts only for this
     * run.
     */
    fun save(c: TermConf) {
        conf = c
        runCatching { file.writeText(TokenBox.seal(Gson().toJson(c))) }
    }

    /**
     * Clears the file, the pairing, the staff store, the session and the API token, then sets the
     * notice key for the UI to show.
     */
    fun wipe(noticeKey: String?) {
        file.delete()
        conf = null
        TerminalStore.clear()
        AppState.set(null)
        Api.token = null
        notice = noticeKey
    }

    /**
     * Returns null without a token. Terminal fields come from terminal_info, else terminal, else
     * an empty object so lookups yield defaults. A top-level branch_id wins only when positive.
     * For lock_sec, absent gives 60 and -5 gives 0.
     */
    fun fromRegister(o: JsonObject): TermConf? {
        val token = o.s("token")
        if (token.isBlank()) return null
        val t = o.get("terminal_info")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: o.get("terminal")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: JsonObject()
        val branchId = o.i("branch_id").takeIf { it > 0 } ?: t.i("branch_id")
        return TermConf(
            token = token,
            branchId = branchId,
            branchTitle = o.s("branch_title"),
            id = t.i("id"),
            name = t.s("name"),
            zone = t.s("zone"),
            device = t.s("device"),
            lockSec = if (t.present("lock_sec")) t.i("lock_sec").coerceAtLeast(0) else 60,
        )
    }

    /**
     * A field changes only when the reply carries it. id and branch_id must also be positive, and
     * branch_title and support_phone must be non-null. pinLocked has no fallback to c. Zones drop
     * blanks, so ["A","","B"] becomes ["A","B"].
     */
    fun merge(c: TermConf, o: JsonObject): TermConf {
        val t = o.o("terminal")
        val branchId = o.i("branch_id").takeIf { it > 0 } ?: c.branchId
        val branchTitle = o.sn("branch_title") ?: c.branchTitle
        val id = t.i("id").takeIf { it > 0 } ?: c.id
        val name = if (t.present("name")) t.s("name") else c.name
        val zone = if (t.present("zone")) t.s("zone") else c.zone
        val device = if (t.present("device")) t.s("device") else c.device
        val lockSec =
            if (o.present("lock_sec")) o.i("lock_sec").coerceAtLeast(0) else c.lockSec
        val logo = if (o.present("logo")) o.s("logo") else c.logo
        val supportPhone = o.sn("support_phone") ?: c.supportPhone
        val zones =
            if (o.present("zones")) o.a("zones").map { it.str() }.filter { it.isNotBlank() }
            else c.zones
        return c.copy(
            branchId = branchId,
            branchTitle = branchTitle,
            id = id,
            name = name,
            zone = zone,
            device = device,
            lockSec = lockSec,
            logo = logo,
            supportPhone = supportPhone,
            zones = zones,
            pinLocked = o.b("pin_locked"),
            background = if (o.present("background")) o.s("background") else c.background,
            cards = if (o.present("cards")) o.i("cards") else c.cards,
        )
    }

    suspend fun refreshInfo(): InfoState {
        val c = conf ?: return InfoState.ERROR
        // The request uses the token captured at the start, not whatever conf holds when it
        // returns.
        val r = Api.getAs(c.token, "mapi/terminal-info", timeoutSec = 15)
        return when {
            r.ok -> {
                val cur = conf
                // conf is re-read after the call, and the reply is saved only if the same token is
                // still paired, so a wipe or re-pairing during the request is not overwritten.
                if (cur != null && cur.token == c.token) save(merge(cur, r.result.obj()))
                InfoState.OK
            }
            r.code == "terminal_revoked" -> {
                // Wipes only if the revoked token is still the current pairing.
                if (conf?.token == c.token) wipe("desk_term_revoked")
                InfoState.REVOKED
            }
            r.offline -> InfoState.OFFLINE
            else -> InfoState.ERROR
        }
    }

    suspend fun pinLogin(pin: String): String? = personLogin(mapOf("pin" to pin))

    suspend fun cardLogin(code: String): String? = personLogin(mapOf("card" to code))

    /**
     * Returns null on success, else the message to show. A lock is recognised by either the error
     * code or the message.
     */
    private suspend fun personLogin(form: Map<String, String>): String? {
        val c = conf ?: return tr("login_unexpected_response")
        when (val r = Api.postAs(c.token, "mapi/pin-login", form)) {
            is ApiResult.Err -> return if (r.code == "pin_locked" || r.message == "pin_locked")
                tr("desk_term_pin_locked") else r.message
            is ApiResult.Ok -> {
                val s = AppState.parseIdentity(r.result, true) ?: return tr("login_unexpected_response")
                // An owner without a branch inherits the terminal's branch and title.
                val owner = if (s.isOwner)
                    s.copy(
                        branchId = s.branchId ?: c.branchId,
                        branchTitle = s.branchTitle.ifBlank { c.branchTitle },
                        shopKind = s.shopKind
                    )
                else s
                // The terminal's venue session is stored before the session switches to the
                // person, marked PIN-verified.
                TerminalStore.saveVenue(c.venueSession())
                AppState.set(owner.copy(pinVerified = true))
            }
        }
        return null
    }

    /**
     * Does nothing without a session or when the role is "branch". Without a pairing it signs out
     * entirely.
     */
    fun lock() {
        val cur = AppState.session ?: return
        val c = conf
        if (cur.role == "branch") return
        TerminalStore.clear()
        if (c == null) {
            AppState.set(null)
            return
        }
        AppState.set(c.venueSession())
        val pinToken = cur.token
        // The staff token is released in the background only when it is non-blank and differs from
        // the device token.
        if (pinToken.isNotBlank() && pinToken != c.token) {
            io.launch(block = TerminalDeviceLockClosure(pinToken))
        }
    }

    fun forget(token: String) {
        // Skips blank tokens and the device's own token, so the pairing is never released here.
        if (token.isBlank() || token == conf?.token) return
        io.launch(block = TerminalDeviceForgetClosure(token))
    }

    /**
     * COMPUTERNAME first, then the host name, then "PC".
     */
    val deviceName: String
        get() = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            ?: "PC"

    /**
     * "+994 50 123 45 67" becomes digits 994501234567, then 501234567 after the prefix is removed,
     * then "+994 (50) 123-45-67". Any other digit count returns the input unchanged.
     */
    fun prettyPhone(p: String): String {
        val d = p.filter { it.isDigit() }.removePrefix("994")
        return if (d.length == 9) "+994 (${d.take(2)}) ${d.substring(2, 5)}-${d.substring(5, 7)}-${d.substring(7)}"
        else p
    }
}

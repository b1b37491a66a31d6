/*
 * HubHost is a process-wide singleton that runs hub mode: start opens the local HubStore, builds
 * HubSync and HubServer over it, starts the server, then runs sync on an IO coroutine scope and
 * mirrors its status into a StateFlow that screens observe. stop tears down mdns, sync, server and
 * scope, and resets the state, but keeps the store, so queued entries survive. Prefs remember the
 * branch and user the hub was started for, and start and autoStart compare against them. start,
 * stop and pendingCount are synchronized on the object.
 */
package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.ShopMath
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.RealtimeClient
import az.noqta.desktop.staff.data.canRunHub
import az.noqta.desktop.staff.fiscal.LanRelay
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.ui.kit.Toast

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Hub rejimini sessiya daxilində idarə edən singleton —
 * ekranlar state-i dinləyir.
 */
object HubHost {

    /**
     * Snapshot for screens; fail replaces the whole value, so an error state always has running
     * false and no branch.
     */
    data class State(
        val running: Boolean = false,
        val branchId: Int? = null,
        val status: HubSync.Status? = null,
        /** Xəta — yerli açar ([tr]). */
        val error: String? = null,
        val errorArg: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Lazy, so AppDirs.data is read only when the store is first opened.
     */
    private val dir by lazy { File(AppDirs.data, "hub") }
    /**
     * Created once by openStore and never cleared by stop, so the pending queue is reused on the
     * next start.
     */
    private var store: HubStore? = null
    private var server: HubServer? = null
    private var sync: HubSync? = null
    private var scope: CoroutineScope? = null
    internal var mdns: HubMdns? = null

    val isRunning get() = _state.value.running

    var autostart: Boolean
        get() = Prefs.bool("hub_autostart", false)
        set(v) {
            Prefs.put("hub_autostart", v)
        }
    /**
     * The autostart property already produces a JVM setter named setAutostart, so this function
     * needs another JVM name to avoid a clash.
     */
    @JvmName("setAutostartFn")
    fun setAutostart(v: Boolean) { autostart = v }

    /** Növbədə çəkilməmiş lent sayı (çıxışı qapı edir). */
    @Synchronized
    fun pendingCount(): Int = openStore().pendingCount()

    /**
     * Zero or negative stored values count as no saved branch.
     */
    fun savedBranch(): Int? = Prefs.int("hub_branch")?.takeIf { it > 0 }

    /**
     * Rejimi qoşur — anbar açılır, server 8765-də başlayır, sinx işə düşür.
     * Uğurlu başlayıbsa true, yoxsa false + xəta açarı.
     * Eyni filial üçün artıq işləyirsə təkrar yaratmır.
     */
    @Synchronized
    fun start(session: Session, branchId: Int): Boolean {
        // A repeat call for the running branch returns true without rebuilding anything; a
        // different branch is stopped first.
        if (_state.value.running) {
            if (_state.value.branchId == branchId) return true
            stop() // başqa filial — təmiz bağla
        }
        if (!session.canRunHub) return fail("hub_err_unauthorized")
        val db = openStore()
        // A non-positive uid becomes null, so it matches a stored "hub_uid" that is also absent or
        // non-positive.
        val uid = session.uid.takeIf { it > 0 }
        val saved = savedBranch()
        val savedUid = Prefs.int("hub_uid")?.takeIf { it > 0 }
        // Example: saved branch 3, requested 5, with 2 pending entries, fails with arg "3"; with 0
        // pending the old cache is reset and start continues.
        if (saved != null && (saved != branchId || savedUid != uid)) {
            // başqa filialın və ya istifadəçinin çəkilməmiş məlumatı varsa — açmırıq
            if (db.pendingCount() > 0) return fail("desk_hub_err_other_data", saved.toString())
            db.reset() // borcu yoxdur — köhnə filialın keşi gedir
        }
        Prefs.put("hub_branch", branchId)
        Prefs.put("hub_uid", uid)
        // The token is captured once, so the lambdas below return this snapshot rather than later
        // session values.
        val token = session.token
        val own = HubIdentity(
            role = session.role,
            uid = uid,
            name = session.name,
            branchId = session.branchId,
            branchTitle = session.branchTitle,
            canHall = session.canHall,
            canCook = session.canCook,
            canBarista = session.canBarista,
            managerFullAccess = session.managerFullAccess,
            businessType = if (session.isShop) ShopMath.SHOP else null,
        )
        val s = HubSync(
            store = db,
            branchId = branchId,
            token = { token },
            lanAddress = { lanAddresses().firstOrNull()?.let { "$it:${HubServer.PORT}" } },
            realtime = { b, url -> RealtimeClient.events(b, url) },
        )
        val srv = HubServer(
            store = db,
            sync = s,
            branchId = branchId,
            accountUid = if (session.isOwner) uid else null,
            ownToken = { token },
            ownIdentity = own,
        )
        // On failure no fields are assigned yet, but "hub_branch" and "hub_uid" are already saved.
        try {
            srv.start(5000, true)
        } catch (e: Exception) {
            hubLog("cannot open port ${HubServer.PORT}: $e")
            return fail("desk_hub_err_port")
        }
        // SupervisorJob keeps one failing child coroutine from cancelling the status collector or
        // its siblings.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        s.start(scope)
        sync = s
        server = srv
        this.scope = scope
        _state.value = State(running = true, branchId = branchId, status = s.status.value)

        // sinx statusunu state-ə köçür — yalnız hələ bu sinx aktivdirsə
        scope.launch {
            // The identity check stops a collector from an older sync writing into state after a
            // restart.
            s.status.collect { st ->
                if (sync === s) _state.value = _state.value.copy(status = st)
            }
        }

        scope.launch(block = HubHostStartClosure2(branchId))

        // masaüstünün öz brauzeri də bu hub-ı yerli tapsın
        HubLocator.setOwnHub { b -> if (b == branchId && isRunning) "127.0.0.1:${HubServer.PORT}" else null }
        return true
    }

    /** Rejimi söndür. Növbə saxlanır — yenidən qoşanda davam edir. */
    @Synchronized
    fun stop() {
        // The own-hub lookup is replaced before teardown, so the local browser stops being pointed
        // at this hub.
        HubLocator.setOwnHub(HubHostStopClosure)
        HubLocator.markDown()
        mdns?.close()
        mdns = null
        sync?.stop()
        sync = null
        server?.stop()
        server = null
        // Cancelling the scope also ends the status collector and any other coroutines launched in
        // start.
        scope?.cancel()
        scope = null
        _state.value = State()
    }

    /**
     * Başlanğıcda: hub avtomatik açılmalıdırsa və sessiya hələ uyğundursa — yenidən qoş.
     */
    fun autoStart(session: Session?) {
        // Skips when there is no session, autostart is off, a hub already runs, or the role may
        // not run one.
        if (session == null || !autostart || isRunning || !session.canRunHub) return
        val b = savedBranch() ?: return
        // Owners may restore any saved branch; other users only their own branch.
        val own = session.isOwner || session.branchId == b
        if (!own) return
        // Hub-ı həmin istifadəçi açıbmı? Başqasının hub-ı avtomatik qoşulmur.
        val savedUid = Prefs.int("hub_uid")?.takeIf { it > 0 }
        if (savedUid != session.uid.takeIf { it > 0 }) return
        start(session, b)
    }

    /**
     * Çıxmağa icazə verirmi? Hub-da çəkilməmiş lent varsa — yox;
     * hub işləyirsə söndürülür.
     */
    fun allowSignOut(): Boolean {
        // With no hub running and no saved branch the count is 0 and the store is not opened.
        val pending = when {
            isRunning -> pendingCount()
            savedBranch() != null -> pendingCount()
            else -> 0
        }
        if (pending > 0) {
            Toast.show(tr("desk_hub_signout_blocked", pending))
            return false
        }
        if (isRunning) stop()
        return true
    }

    private fun fail(key: String, arg: String? = null): Boolean {
        _state.value = State(error = key, errorArg = arg)
        return false
    }

    private fun openStore(): HubStore =
        store ?: HubStore(dir).also { store = it }

    /**
     * Bu kompüterin özəl LAN IPv4 ünvanları. Söndürülmüş, loopback və
     * virtual adapterlər (həm də ad üzrə) çıxarılır.
     */
    fun lanAddresses(): List<String> = runCatching {
        // runCatching turns any interface enumeration error into an empty list.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.isVirtualAdapter() }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { ia ->
                val a = ia.address as? Inet4Address ?: return@mapNotNull null
                // Bytes are signed in Java, so masking gives 0–255; for example byte -64 becomes
                // 192.
                if (LanRelay.isPrivate(a.address.map { it.toInt() and 0xFF }.toIntArray()))
                    a.hostAddress else null
            }
            .distinct()
    }.getOrDefault(emptyList())

    private fun NetworkInterface.isVirtualAdapter(): Boolean {
        // Display name and system name are matched by substring, so "vEthernet (WSL)" is excluded
        // even if the flags above did not exclude it.
        val id = ("${displayName ?: ""} ${name ?: ""}").lowercase()
        return listOf(
            "virtual", "vmware", "vbox", "hyper-v", "vethernet", "wsl",
            "docker", "loopback", "tap-", "tun", "utun", "bridge", "awdl", "llw",
        ).any { it in id }
    }
}

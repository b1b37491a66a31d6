/*
 * Tracks whether the back end is reachable by making periodic TCP probes, and exposes the result
 * as a StateFlow. canWork combines that flow with the hub's reachability. Until start runs,
 * isOnline keeps its initial true value. start also hands HubLocator a reader of the current
 * online state. The probe loop checks again sooner when StaffNetState.lastFailAt changes.
 */
package az.noqta.desktop.staff.data

import az.noqta.desktop.core.Backend
import az.noqta.desktop.staff.hub.HubLocator
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl

object NetworkMonitor {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _online = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> = _online
    @JvmName("isOnlineFlow")
    fun isOnline(): StateFlow<Boolean> = _online
    val viaHub: StateFlow<Boolean> get() = HubLocator.reachable
    /**
     * The flow is lazy, so it is built on first access. Eager sharing then keeps it collecting in
     * scope, with true as its starting value.
     */
    val canWork: StateFlow<Boolean> by lazy {
        combine(_online, HubLocator.reachable) { net, hub -> net || hub }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, true)
    }
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        HubLocator.setInternetUp { _online.value }
        // Probe every 10 s, or right away when a new request failure is recorded.
        scope.launch {
            var lastFail = 0L
            while (true) {
                _online.value = probe()
                var waited = 0
                while (waited < 10_000) {
                    delay(500)
                    waited += 500
                    val f = StaffNetState.lastFailAt
                    // lastFail starts at 0, so any new nonzero lastFailAt breaks the wait at the
                    // next 500 ms check. For example, a failure recorded 4 s into the wait
                    // triggers a probe about 4.5 s in.
                    if (f != lastFail) { lastFail = f; break }
                }
            }
        }
    }

    /**
     * Success means a TCP connection on port 443 within 3000 ms; any exception reports offline.
     * The back-end setting moves the probe to its host and port.
     */
    fun probe(): Boolean = try {
        val at = Backend.url("https://service.example/").toHttpUrl()
        Socket().use { it.connect(InetSocketAddress(at.host, at.port), 3000) }
        true
    } catch (e: Exception) {
        false
    }
}

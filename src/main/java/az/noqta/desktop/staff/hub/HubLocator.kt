/*
 * Finds the hub stub serving the current branch and publishes whether it is reachable. setBranch
 * starts a background search on an IO scope. The search pings the branch's own address, then the
 * manual address, then the last good address, and sweeps the local subnet if none of them match. A
 * hub counts only when its ping reply carries the same branch id. A found URL is stored in base,
 * remembered in Prefs and then introduced with the current token.
 */
package az.noqta.desktop.staff.hub

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.Prefs
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object HubLocator {

    /** Bu filialın stub-ı əlçatandırmı. */
    private val _reachable = MutableStateFlow(false)
    val reachable: StateFlow<Boolean> = _reachable

    /** Hazırkı stub URL-i — yoxdursa null. */
    fun current(): HttpUrl? = base
    /**
     * The search writes this on an IO thread and markDown clears it, so it is volatile for readers
     * on other threads.
     */
    @Volatile private var base: HttpUrl? = null

    /**
     * Read again after the search ends, so a hub found for a branch that has since been replaced
     * is discarded.
     */
    @Volatile private var branchId: Int? = null
    @Volatile private var introduced: String? = null
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Filial id-sinə görə öz stub ünvanını verən çağırış; susmaya görə null. */
    @Volatile var ownHub: (Int) -> String? = { null }
    @JvmName("setOwnHubFn")
    fun setOwnHub(hub: (Int) -> String?) { ownHub = hub }

    @Volatile var internetUp: () -> Boolean = { true }
    @JvmName("setInternetUpFn")
    fun setInternetUp(up: () -> Boolean) { internetUp = up }

    private val ping = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** Şəbəkə skanı üçün qısa gözləmə müddətli, bağlantı saxlamayan klient. */
    internal val scanClient = ping.newBuilder()
        .connectTimeout(700, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .build()

    /** El ilə yazılmış stub ünvanı; boşdursa null. */
    fun manualAddress(): String? = Prefs.str("hub_manual")?.takeIf { it.isNotBlank() }
    fun setManualAddress(address: String?) = Prefs.put("hub_manual", address?.takeIf { it.isNotBlank() })

    /** İstifadəçinin yazdığı ünvanı təmizləyir: yalnız IPv4 (istəyə bağlı port ilə),
     *  port yoxdursa 8765 əlavə olunur. Protokol/domain/yol qəbul edilmir.
     *  Səhvdirsə null. */
    fun normalizeAddress(text: String): String? {
        val m = Regex("""^\s*(\d{1,3}(?:\.\d{1,3}){3})(?::(\d{1,5}))?\s*$""").find(text) ?: return null
        val ip = m.groupValues[1]
        if (ip.split('.').any { it.toInt() > 255 }) return null
        val port = m.groupValues[2].ifEmpty { HubRoutes.PORT.toString() }
        return "$ip:$port"
    }

    /** Ünvanda bu filialın stub-ı cavab verirmi yoxlayır. */
    fun check(address: String, id: Int): Boolean {
        val url = "http://$address/".toHttpUrlOrNull()
        val ok = url != null && pingOk(url, id)
        return ok
    }

    /** Stub-ı əlçatmaz kimi qeyd edir. */
    fun markDown() { base = null; _reachable.value = false }

    /** Cari filial dəyişəndə çağırılır; eyni filial üçün axtarış artıq gedirsə və ya stub tapılıbsa təkrar başlamır. */
    fun setBranch(id: Int?) {
        // A repeat call for the same branch does nothing while a search runs or a hub is known.
        // Otherwise the old result is cleared and the running search is cancelled. A null id only
        // stops searching.
        if (id == branchId && (job?.isActive == true || base != null)) return
        branchId = id
        markDown()
        job?.cancel()
        if (id == null) return
        job = scope.launch {
            // Addresses that do not parse are dropped, and the first candidate whose ping matches
            // wins.
            val found = listOfNotNull(ownHub(id), manualAddress(), lastGood(id))
                .mapNotNull { "http://$it/".toHttpUrlOrNull() }
                .firstOrNull { pingOk(it, id) }
                ?: sweep(id)
            // The branch may have changed during pinging.
            if (found != null && branchId == id) {
                base = found
                _reachable.value = true
                rememberGood(id, "${found.host}:${found.port}")
                hello(found)
            }
        }
    }

    /** Yerli şəbəkədəki özəl IPv4 ünvanı və prefiks uzunluğu; tapılmasa və ya xəta olsa null. */
    fun lanAddress(): Pair<IntArray, Int>? = runCatching {
        java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.interfaceAddresses }
            .firstNotNullOfOrNull { ia ->
                val a = ia.address as? java.net.Inet4Address ?: return@firstNotNullOfOrNull null
                // Java bytes are signed, so the mask turns -64 into 192.
                val bytes = a.address.map { it.toInt() and 0xFF }.toIntArray()
                if (!az.noqta.desktop.staff.fiscal.LanRelay.isPrivate(bytes)) null
                else bytes to ia.networkPrefixLength.toInt()
            }
    }.getOrNull()

    /** The subnet sweep; the setting `nq.hub.sweep` (a comma list of IPv4 hosts) sweeps only those. */
    private suspend fun sweep(id: Int): HttpUrl? {
        // When the system property is set, only its hosts are probed. Otherwise the LAN is
        // scanned, and the scan is wide unless this branch's hub was seen within FRESH_MS.
        val only = System.getProperty("nq.hub.sweep")?.takeIf { it.isNotBlank() }
            ?: return lanAddress()?.let { scanSubnet(id, it, !recentlySeen(id)) }
        val hosts = only.split(',').mapNotNull { az.noqta.desktop.staff.fiscal.LanRelay.parseIpv4(it.trim()) }
        // Octets are packed big-endian into one Int, the same form that scanSubnet builds and
        // probeTask unpacks.
        return probeAll(hosts.map { (it[0] shl 24) or (it[1] shl 16) or (it[2] shl 8) or it[3] }, id)
    }

    private suspend fun scanSubnet(id: Int, lan: Pair<IntArray, Int>, wide: Boolean): HttpUrl? = coroutineScope {
        val (ip, prefix) = lan
        val self = (ip[0] shl 24) or (ip[1] shl 16) or (ip[2] shl 8) or ip[3]
        // Dar axtarış yalnız öz /24 şəbəkəsini əhatə edir.
        val bits = if (wide) maxOf(prefix, 16) else maxOf(prefix, 24)
        val mask = -1 shl (32 - bits)
        val net = self and mask
        val hosts = (1 until (1 shl (32 - bits)) - 1).map { net or it }.filter { it != self }
        probeAll(hosts, id)
    }

    private suspend fun probeAll(addresses: List<Int>, id: Int): HttpUrl? = coroutineScope {
        val gate = Semaphore(64)
        // At most 64 probes run at once and every one is awaited. The result is the first match in
        // address order, not the first reply.
        addresses.map { ip -> async { probeTask(gate, ip, id) } }.awaitAll().filterNotNull().firstOrNull()
    }

    private fun lastGood(id: Int): String? = Prefs.str("hub_last_$id")

    private fun rememberGood(id: Int, address: String) {
        // Loopback is never stored, so it is neither retried as last good nor counted as recently
        // seen.
        if (address.startsWith("127.")) return
        Prefs.put("hub_last_$id", address)
        Prefs.put("hub_seen_$id", System.currentTimeMillis())
    }

    private fun recentlySeen(id: Int): Boolean {
        // A missing or unparsable timestamp makes the sweep wide.
        val seen = Prefs.str("hub_seen_$id")?.toLongOrNull() ?: return false
        return System.currentTimeMillis() - seen < FRESH_MS
    }

    /** Stub-a cari tokeni təqdim edir; eyni URL və token üçün uğurdan sonra təkrarlanmır. */
    private fun hello(url: HttpUrl) {
        val t = Api.token ?: return
        val marker = "$url|$t"
        if (introduced == marker) return
        try {
            ping.newCall(
                Request.Builder()
                    .url(url.newBuilder().addPathSegments("hub/hello").build())
                    .header("Authorization", "Bearer $t")
                    .build()
            ).execute().use { r ->
                if (r.isSuccessful) {
                    val status = runCatching {
                        JsonParser.parseString(r.body?.string() ?: "").asJsonObject.get("status").asString
                    }.getOrNull()
                    // Only a success status sets the marker, so a rejected hello is repeated the
                    // next time a hub is found.
                    if (status == "success") introduced = marker
                }
            }
        } catch (e: Exception) {
            // Uğursuz təqdimat növbəti çağırışda yenidən sınanır.
        }
    }

    private fun pingOk(url: HttpUrl, id: Int): Boolean = pingWith(ping, url, id)

    /** Stub cavab verir və eyni filiala aiddirsə true. */
    internal fun pingWith(client: OkHttpClient, url: HttpUrl, id: Int): Boolean = try {
        client.newCall(
            Request.Builder().url(url.newBuilder().addPathSegments("hub/ping").build()).build()
        ).execute().use { r ->
            r.isSuccessful && runCatching {
                // A missing field or a non-JSON body yields null, which never equals id.
                JsonParser.parseString(r.body?.string() ?: "").asJsonObject
                    .getAsJsonObject("result").get("branch_id").asInt
            }.getOrNull() == id
        }
    } catch (e: Exception) {
        false
    }

}

/** Son görülmə bu müddətdən yenidirsə, stub yaxınlarda görülmüş sayılır. */
private const val FRESH_MS = 7L * 24 * 60 * 60 * 1000

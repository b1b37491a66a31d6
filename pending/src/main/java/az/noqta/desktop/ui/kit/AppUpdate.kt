package az.noqta.desktop.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubHost
import com.google.gson.JsonObject
import java.awt.Desktop
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Desktop app self-update. `GET app-update` returns the latest build
 * (version, url, sha256, size); if it is newer than the running build,
 * [available] is set so the UI can offer the update.
 *
 * Update flow (Windows): download the MSI to the temp dir while reporting
 * [progress], start Windows Installer ([runInstaller]), stop the local hub host
 * if it is running, then close the app after a short delay. Other platforms open
 * the download URL in the browser.
 */
object AppUpdate {

    /** A newer build offered by the server: semver + download url + sha256 + size. */
    data class Info(val version: String, val url: String, val sha256: String = "", val size: String = "")

    /** Non-null when a newer build is available. */
    var available by mutableStateOf<Info?>(null)
        private set

    /**
     * Set when the user dismisses the update banner. The update stays [available],
     * hiding is not skipping.
     */
    var hidden by mutableStateOf(false)

    /** Download progress 0..100 while updating; null when idle. */
    var progress by mutableStateOf<Int?>(null)
        private set

    /** Last update error (`desk_upd_err_*`). */
    var error by mutableStateOf<String?>(null)
        private set

    /** Re-check period (6h). */
    const val CHECK_MS = 6L * 60 * 60 * 1000

    class ChecksumException : IOException("sha256 mismatch")

    /**
     * Parses the `app-update` result. Returns null when the version is missing or
     * the url is not http(s).
     */
    fun parse(o: JsonObject): Info? {
        val version = o.s("version").trim()
        val url = o.s("url").trim()
        /**
         * Only http(s) urls pass, so download and browse never receive another scheme.
         */
        if (version.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) return null
        return Info(
            version = version,
            url = url,
            sha256 = o.s("sha256").trim().lowercase(Locale.ROOT),
            size = o.s("size").trim(),
        )
    }

    /**
     * Compares dotted versions numerically; missing/non-numeric parts count as 0
     * so `1.0.9` < `1.0.10` and `1.0` == `1.0.0`.
     */
    fun compareVersions(a: String, b: String): Int {
        // Only leading digits count, so "2-beta" is 2 and "rc" is 0. The shorter list is padded
        // with zeros in the loop below.
        fun parts(v: String) = v.trim().removePrefix("v").split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (d != 0) return d
        }
        return 0
    }

    /** True when [remote] is non-blank and strictly greater than [local]. */
    fun isNewer(remote: String, local: String = "1.0.15"): Boolean =
        remote.isNotBlank() && compareVersions(remote, local) > 0

    /**
     * One check cycle: asks the server for the latest staff build and updates
     * [available]. Failures are ignored.
     */
    suspend fun check() {
        val env = runCatching {
            Api.getWhole("app-update", mapOf("app" to "staff"), 20, false)
        }.getOrNull() ?: return
        if (!env.ok) return
        val info = parse(obj(env.result)) ?: return
        // A successful check that finds nothing newer clears the banner. Failed checks return
        // early and keep the previous value.
        available = if (isNewer(info.version)) info else null
    }

    /** Dev/QA helper: force the banner for a version. */
    fun qaForce(version: String) {
        available = Info(version, "https://downloads.example/media/download/Acme-QA-$version.msi", "", "110 MB")
    }

    /** SHA-256 of a file as lowercase hex. */
    fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x formats a negative byte as its unsigned value, so every byte yields exactly two hex
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun downloadDir(): File = File(System.getProperty("java.io.tmpdir"), "Acme").apply { mkdirs() }

    /**
     * Installer filename — the url's file name if it is an `.msi`, otherwise built
     * from the version; only safe characters are kept.
     */
    fun fileName(info: Info): String {
        // The query string is dropped before taking the last path segment, and path separators are
        // filtered out, so the file stays inside dir. For example, "Setup%201.msi?x=1" becomes
        // "Setup201.msi".
        val basename = info.url.substringBefore('?').substringAfterLast('/')
            .filter { it.isLetterOrDigit() || it in "._-" }
        if (basename.endsWith(".msi", ignoreCase = true)) return basename
        // With version "1.2.3-rc", the fallback name keeps "1.2.3rc".
        val safeVersion = info.version.filter { it.isLetterOrDigit() || it == '.' }
        return "Acme-staff-$safeVersion.msi"
    }

    /**
     * Downloads the installer into [dir], reporting progress through [onProgress];
     * a non-blank [Info.sha256] is verified. A plain http url is only downloaded
     * when a sha256 is given.
     */
    suspend fun download(
        info: Info,
        dir: File = downloadDir(),
        onProgress: (Int) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // A plain http download has no integrity check other than the hash, so it is refused
        // unless a sha256 is given. Https urls may skip the hash.
        if (info.sha256.isBlank() && !info.url.startsWith("https://")) {
            throw IOException("sha256 required for non-https download")
        }
        val out = File(dir, fileName(info))
        if (out.exists()) out.delete()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val connection = URI(info.url).toURL().openConnection()
            val total = connection.contentLengthLong
            var done = 0L
            connection.getInputStream().use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Progress is reported only when the server sends a length; without one,
                        // progress stays at 0 until the download finishes. The product is computed
                        // in Long, so 52428800 done of 104857600 gives 50 without overflow.
                        if (total > 0) onProgress(((done * 100) / total).toInt())
                    }
                }
            }
            if (info.sha256.isNotBlank()) {
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // This comparison works because parse lowercased the expected hash and the
                // computed hex is lowercase.
                if (actual != info.sha256) throw ChecksumException()
            }
        } catch (throwable: Throwable) {
            out.delete()
            throw throwable
        }
        out
    }

    /** Starts the MSI through Windows Installer; false if it could not be started. */
    fun runInstaller(f: File): Boolean =
        runCatching {
            ProcessBuilder("msiexec", "/i", f.absolutePath).start()
            true
        }.getOrDefault(false)

    /**
     * "Update now" handler: on Windows downloads the MSI, stops the local hub host
     * if running, starts Windows Installer and then calls [exit]. Other platforms
     * open [Info.url] in the browser.
     */
    suspend fun update(info: Info, exit: () -> Unit) {
        if (!AppDirs.isWindows) {
            runCatching { Desktop.getDesktop().browse(URI(info.url)) }
            return
        }
        // A non-null progress means an update is already running, so a second click is ignored.
        if (progress != null) return
        error = null
        progress = 0
        val file = try {
            download(info, onProgress = { value -> progress = value })
        } catch (_: ChecksumException) {
            progress = null
            error = tr("desk_upd_err_checksum")
            return
        } catch (throwable: Throwable) {
            progress = null
            error = tr("desk_upd_err_download"); return
        }
        // The hub host is stopped only after the download succeeded, so a failed download leaves
        // it running.
        if (HubHost.isRunning) {
            runCatching { HubHost.stop() }
        }
        if (!runInstaller(file)) {
            progress = null
            error = tr("desk_upd_err_install")
            return
        }
        // Exit happens only after msiexec has started.
        delay(300)
        exit()
    }
}

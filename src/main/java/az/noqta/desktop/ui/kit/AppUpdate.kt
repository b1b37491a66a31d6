package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.Backend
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
import kotlinx.coroutines.launch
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
        available = Info(version, Backend.url("https://downloads.example/media/download/Acme-QA-$version.msi"), "", "110 MB")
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

/**
 * Banner shown at the top of the window when [AppUpdate] reports a newer release.
 * Offers "update" and "later"; while downloading it shows the progress instead.
 */
@Composable
fun AppUpdateBanner(onExit: () -> Unit) {
    // Keyed on Unit, this effect starts once per entry into the composition and is cancelled with
    // it, which also ends the delay loop.
    LaunchedEffect(Unit) {
        // `-Dqa.update=<version>` forces the banner instead of the periodic check.
        System.getProperty("qa.update")?.takeIf { it.isNotBlank() }?.let {
            AppUpdate.qaForce(it)
            // Returning skips the periodic loop, so a forced banner is never replaced by a real
            // check result.
            return@LaunchedEffect
        }
        // Check now and then again every six hours.
        while (true) {
            AppUpdate.check()
            // 21,600,000 ms is 6 h × 3,600,000 ms.
            delay(21_600_000L)
        }
    }

    // Nothing is drawn until AppUpdate.available is non-null; this read is observed state, so the
    // banner appears once a check fills it.
    val info = AppUpdate.available ?: return
    if (AppUpdate.hidden) return

    val scope = rememberCoroutineScope()
    var askHub by remember { mutableStateOf(false) }
    val p = AppUpdate.progress
    val err = AppUpdate.error

    // Launched in the banner's scope, so leaving the composition cancels the update call.
    fun go() {
        scope.launch { AppUpdate.update(info, onExit) }
    }

    Column(Modifier.fillMaxWidth().background(NQ.TealDark)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (p != null) {
                CircularProgressIndicator(Modifier.size(18.dp), color = NQ.OnAccent, strokeWidth = 2.dp)
            } else {
                Icon(
                    if (err != null) Icons.Outlined.ErrorOutline else Icons.Outlined.Download,
                    null,
                    Modifier.size(20.dp),
                    tint = NQ.OnAccent,
                )
            }
            // Progress is a percentage: 100 or more means the download finished and installation
            // runs, 0 to 99 shows e.g. "42%", and a negative value means the total size is
            // unknown, so an ellipsis is shown instead.
            val text = when {
                p != null && p >= 100 -> tr("desk_upd_installing")
                p != null -> tr("desk_upd_downloading", if (p >= 0) "$p%" else "\u2026")
                else -> err ?: (tr("desk_upd_available", info.version) +
                    (info.size.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: ""))
            }
            Text(
                text,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = inter(14.sp, FontWeight.SemiBold, NQ.OnAccent),
            )
            // The buttons are hidden for the whole download, so update cannot be started twice
            // from this banner.
            if (p == null) {
                BannerButton(tr("desk_upd_update"), true) {
                    // A running hub on Windows must be confirmed before the app exits.
                    if (AppDirs.isWindows && HubHost.isRunning) askHub = true else go()
                }
                // Hiding only sets a flag; the next check may still change available, but the
                // banner stays hidden while the flag holds.
                BannerButton(tr("desk_upd_later"), false) { AppUpdate.hidden = true }
            }
        }
        if (p != null) {
            // A negative progress has no fraction to draw, so the indeterminate bar is used;
            // otherwise 42 becomes a fill of 0.42.
            if (p >= 0) {
                LinearProgressIndicator(
                    progress = { p / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = NQ.Teal,
                    trackColor = NQ.TealDarkHover,
                )
            } else {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().height(3.dp),
                    color = NQ.Teal,
                    trackColor = NQ.TealDarkHover,
                )
            }
        }
    }

    if (askHub) {
        DConfirm(
            tr("desk_upd_hub_title"),
            tr("desk_upd_hub_text"),
            tr("desk_upd_hub_yes"),
            true,
            { askHub = false },
            {
                // The dialog is closed before the update starts so it is not left open while the
                // app heads for exit.
                askHub = false
                go()
            },
        )
    }
}

@Composable
private fun BannerButton(title: String, solid: Boolean, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and clickable, so the hover colour and the click
    // share the same state.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .height(30.dp)
            .clip(shape)
            .background(
                if (solid) {
                    if (hover) Color(0xFFE8F5F3) else Color.White
                } else {
                    if (hover) Color.White.copy(alpha = 0.15f) else Color.Transparent
                }
            )
            .hoverable(src)
            .clickable(src, null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = if (solid) 14.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            maxLines = 1,
            style = inter(
                if (solid) 13.sp else 12.5.sp,
                if (solid) FontWeight.SemiBold else FontWeight.Medium,
                if (solid) NQ.TealDark else NQ.OnAccent.copy(alpha = 0.9f),
            ),
        )
    }
}

/*
 * Downloads an update package into a directory and reuses an existing file whose SHA-256 already
 * matches. Bytes stream into a .part file, and progress is reported only when the percentage
 * changes. The part file is then checked for length and checksum and moved over the destination.
 * Any failure deletes the part file and rethrows.
 */
package az.noqta.desktop.ui.kit

import az.noqta.desktop.core.Api
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Paketi yeniləmə faylı qovluğuna .part → yoxla → rename yazır. Progress 0..100 (-1 = ölçü məlum deyil).
 * SHA uyğun gəlməsə ChecksumException və əvvəlki düzgün paketə toxunulmur.
 */
suspend fun CoroutineScope.downloadUpdate(
    dir: File, info: AppUpdate.Info, onProgress: (Int) -> Unit,
): File {
    // Expected checksum verilibsə və eyni fayl varsa yenidən yükləmə.
    // Şərt yoxdursa köhnəyə güvənməyək.
    val dest = File(dir, AppUpdate.fileName(info))
    if (info.sha256.isNotEmpty() && dest.isFile) {
        val cur = runCatching { AppUpdate.sha256(dest) }.getOrNull()
        if (cur == info.sha256) { onProgress(100); return dest }
    }
    val part = File(dir, "${dest.name}.part")
    // A derived client with a 60-second read timeout; all other settings come from Api.client.
    val c = Api.client.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    return try {
        c.newCall(Request.Builder().url(info.url)
            .header("User-Agent", "NoqtaDesktop/1.0.15")
            .get().build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("empty body")
            val total = body.contentLength()
            var done = 0L
            // Starts at -2 so the first value is always reported, including -1 for an unknown
            // length.
            var lastPct = -2
            part.outputStream().use { out ->
                body.byteStream().use { inp ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // Example: 3,000 of 12,000 bytes gives 25; without a known length every
                        // report is -1.
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 100) else -1
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
            // Bayt sayı tam deyil — xəta atırıq, `part` silinir.
            if (total > 0 && done != total) {
                throw IOException("incomplete $done/$total")
            }
        }
        if (info.sha256.isNotEmpty() && AppUpdate.sha256(part) != info.sha256)
            throw AppUpdate.ChecksumException()
        dest.delete()
        // If the rename fails, copying and then deleting still leaves the verified file at dest.
        if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
        dest
    } catch (e: Throwable) { part.delete(); throw e }
}

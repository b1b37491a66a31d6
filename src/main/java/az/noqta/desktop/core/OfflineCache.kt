package az.noqta.desktop.core

import java.io.File
import java.security.MessageDigest

// Stores response bodies on disk, keyed by a hash of scope, language and url, so a
// later load can fall back to the last saved body.
object OfflineCache {
    @Volatile
    var scope: String = "" // empty = nothing is saved

    @JvmName("changeScope") fun setScope(s: String) { scope = s }

    private val dir: File by lazy { File(AppDirs.cache, "api").apply { mkdirs() } }

    /**
     * Scope and language are part of the key, so changing either misses older entries. The
     * 64-character hex digest is a safe file name.
     */
    private fun key(url: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest("$scope|${I18n.lang}|$url".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun save(url: String, body: String) {
        if (scope.isBlank()) return
        // Write failures are ignored because the cache is best-effort.
        runCatching { File(dir, key(url)).writeText(body) }
    }

    fun load(url: String): String? =
        runCatching { File(dir, key(url)).takeIf { it.exists() }?.readText() }.getOrNull()

    /** Drop entries untouched for [days]. */
    fun prune(days: Int = 45) {
        // The 24L keeps this in Long. 45 days is 3,888,000,000 ms, which would overflow Int.
        val limit = System.currentTimeMillis() - days * 24L * 3600 * 1000
        dir.listFiles()?.forEach { if (it.lastModified() < limit) it.delete() }
    }
}

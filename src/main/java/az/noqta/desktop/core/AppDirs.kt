/*
 * Resolves per-user data and cache folders for the current operating system, each ending in
 * Noqta/<audience>, so each audience keeps its own files.
 */
package az.noqta.desktop.core

import java.io.File

/** Where the desktop app keeps its data */
object AppDirs {
    /**
     * An os.name containing "win" counts as Windows, which the when blocks check before Mac.
     */
    val isWindows = System.getProperty("os.name").lowercase().contains("win")
    @JvmName("onWindows") fun isWindows(): Boolean = isWindows
    val isMac = System.getProperty("os.name").lowercase().contains("mac")

    val data: File by lazy {
        val home = System.getProperty("user.home")
        val base = when {
            // If APPDATA is unset, falls back to AppData/Roaming under the home folder.
            isWindows -> System.getenv("APPDATA")?.let(::File) ?: File(home, "AppData/Roaming")
            isMac -> File(home, "Library/Application Support")
            else -> File(home, ".local/share")
        }
        // Lazy, so the folder is created on first access only.
        File(base, "Noqta/${AppAudience.name}").apply { mkdirs() }
    }

    val cache: File by lazy {
        val home = System.getProperty("user.home")
        val base = when {
            isWindows -> System.getenv("LOCALAPPDATA")?.let(::File) ?: File(home, "AppData/Local")
            isMac -> File(home, "Library/Caches")
            else -> File(home, ".cache")
        }
        File(base, "Noqta/${AppAudience.name}").apply { mkdirs() }
    }
}

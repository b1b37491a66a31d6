package az.noqta.desktop.core

/**
 * One setting that points every back-end host the app names at another server: the system
 * property `nq.backend` or the environment variable `NQ_BACKEND` (for example
 * `http://127.0.0.1:8088/`). Unset, each host stays as written.
 */
object Backend {
    val override: String? =
        (System.getProperty("nq.backend") ?: System.getenv("NQ_BACKEND"))?.takeIf { it.isNotBlank() }

    /** [default] with its scheme and host replaced by the setting's; the path and query stay. */
    fun url(default: String): String {
        val base = override?.trimEnd('/') ?: return default
        return default.replace(Regex("^https?://[^/]+/?"), "$base/")
    }
}

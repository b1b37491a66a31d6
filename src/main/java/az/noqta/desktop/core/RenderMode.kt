package az.noqta.desktop.core

import java.util.concurrent.TimeUnit

object RenderMode {
    const val KEY = "render_mode"
    const val AUTO = "auto"
    const val GPU = "gpu"
    const val SOFTWARE = "software"

    /**
     * Empty until apply() runs; afterwards holds the render API string that was written to
     * skiko.renderApi.
     */
    @Volatile var active: String = ""
        private set

    /** True when the CPU name matches a low-end part; such machines get the
     *  software raster under the auto choice on Windows. */
    val weakCpu: Boolean by lazy { isWeak(cpuName) }

    val cpuName: String by lazy {
        // Off Windows no CPU name is read, so weakCpu is false there.
        if (AppDirs.isWindows()) readCpuName() else ""
    }

    /** auto | gpu | software. Anything unknown means auto. */
    fun choice(): String {
        val raw = Prefs.str(KEY)
        return if (raw != null && raw in setOf(AUTO, GPU, SOFTWARE)) raw else AUTO
    }

    fun setChoice(mode: String) {
        Prefs.put(KEY, mode)
    }

    /** Must run before Skia picks its render API. */
    fun apply() {
        // An explicit skiko.renderApi property wins.
        val forced = System.getProperty("skiko.renderApi")?.takeIf { it.isNotBlank() }
        // Off Windows the choice is ignored and Metal is used unless the property forces another
        // API.
        val api = forced ?: run {
            if (!AppDirs.isWindows()) {
                "METAL"
            } else when (choice()) {
                GPU -> "DIRECT3D"
                SOFTWARE -> "SOFTWARE_FAST"
                else -> if (weakCpu) "SOFTWARE_FAST" else "DIRECT3D"
            }
        }
        // Written back even when forced, so active always mirrors what Skia will read.
        System.setProperty("skiko.renderApi", api)
        active = api
    }

    /** Atom, and Celeron/Pentium J/N-series parts. */
    fun isWeak(name: String): Boolean = Regex(
        "(?i)\\batom\\b" +
            "|celeron\\(r\\)\\s+cpu\\s+[jn][1-3]\\d{3}" +
            "|pentium\\(r\\)\\s+cpu\\s+[jn][2-4]\\d{3}",
    ).containsMatchIn(name)

    /**
     * Any failure, including a missing reg tool, yields "", which isWeak treats as not weak.
     */
    private fun readCpuName(): String = runCatching {
        val p = ProcessBuilder(
            "reg", "query",
            "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
            "/v", "ProcessorNameString",
        ).redirectErrorStream(true).start()
        // Bounded wait so a hung query cannot stall startup; a timed-out process is killed.
        if (p.waitFor(3, TimeUnit.SECONDS)) {
            p.inputStream.bufferedReader().readText()
                .lineSequence().firstOrNull { "ProcessorNameString" in it }
                ?.substringAfter("REG_SZ")?.trim().orEmpty()
        } else { p.destroyForcibly(); "" }
    }.getOrDefault("")
}

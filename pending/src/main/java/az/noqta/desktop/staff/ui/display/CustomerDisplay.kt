package az.noqta.desktop.staff.ui.display

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Prefs

import java.awt.GraphicsEnvironment

/** Persisted prefs + screen discovery for the second (customer-facing) display. */
object CustomerDisplay {
    private const val K_ON = "cdisp_on"
    private const val K_SCREEN = "cdisp_screen"

    /** Whether the customer display is enabled. */
    var enabled by mutableStateOf(Prefs.bool(K_ON, false))
        private set

    /** Chosen display id, or null = auto (first non-main). */
    var screenId by mutableStateOf(Prefs.str(K_SCREEN))
        private set

    /** Order currently shown on the customer display. */
    var order by mutableStateOf<CdOrder?>(null)

    /** Active on-screen payment QR string, else null. */
    var payQr by mutableStateOf<String?>(null)

    /** Venue branding shown on the display. */
    var venue by mutableStateOf("")
    var logo by mutableStateOf<String?>(null)
    var photo by mutableStateOf<String?>(null)

    /**
     * Updates the Compose state and persists it, so the value survives restarts.
     */
    fun setOn(on: Boolean) { enabled = on; Prefs.put(K_ON, on) }
    fun setScreen(id: String) { screenId = id; Prefs.put(K_SCREEN, id) }

    /** All attached displays, flagged. Empty when headless/unavailable. */
    fun screens(): List<CdScreen> = runCatching {
        // Checked before touching the environment because headless mode makes the screen queries
        // throw; runCatching also maps any other failure to an empty list.
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val primary = ge.defaultScreenDevice
        ge.screenDevices.mapIndexed { i, dev ->
            val b = dev.defaultConfiguration.bounds
            // Numbering is 1-based in device order; main is true only for the default screen
            // device.
            CdScreen(dev.iDstring, i + 1, b.x, b.y, b.width, b.height, dev == primary)
        }
    }.getOrElse { emptyList() }

    /** The screen the customer window should target. Chosen if still non-main, else first non-main, else null. */
    fun pick(screens: List<CdScreen>, chosen: String?): CdScreen? {
        // A remembered id is honoured only while it names a non-main screen, so a display that
        // became primary falls back to auto.
        val byId = screens.firstOrNull { it.id == chosen && !it.main }
        if (byId != null) return byId
        // Null when every screen is main, e.g. with a single monitor.
        return screens.firstOrNull { !it.main }
    }
}

package az.noqta.desktop.staff.data

import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.TokenBox
import az.noqta.desktop.terminal.TerminalDevice
import com.google.gson.Gson
import java.io.File

/**
 * The desktop terminal's persisted VENUE session. The file terminal.json
 * under the app data directory holds a [TokenBox] ciphertext.
 */
object TerminalStore {
    private val file: File by lazy { File(AppDirs.data, "terminal.json") }

    /** Persist the venue session; failures are ignored. */
    fun saveVenue(s: Session) {
        // The session JSON is sealed with TokenBox before writing, so the token never lands on
        // disk as plain text.
        runCatching { file.writeText(TokenBox.seal(Gson().toJson(s))) }
    }

    /**
     * A missing file, failed unsealing or bad JSON all yield null rather than throwing.
     */
    fun venue(): Session? = runCatching {
        Gson().fromJson(TokenBox.open(file.readText()), Session::class.java)
    }.getOrNull()

    fun clear() {
        file.delete()
    }

    /**
     * End the current work session:
     *  - terminal audience → the device is locked;
     *  - with a venue session on disk → the stored session is restored
     *    in the locked state;
     *  - without one → no session at all.
     */
    suspend fun lock() {
        if (AppAudience.isTerminal) {
            TerminalDevice.lock()
            return
        }
        // The venue session is read before logout so it survives even if logout clears server or
        // local state.
        val venue = venue()
        // Logout failure, for example offline, does not block locking.
        runCatching { StaffNet.repository.logout() }
        if (venue != null) {
            // The file is removed once restored; a later lock without a new save ends with no
            // session.
            clear()
            // Full manager access is dropped so the locked session cannot keep elevated rights.
            AppState.set(
                venue.copy(
                    locked = true,
                    managerFullAccess = false,
                ),
            )
        } else {
            AppState.set(null)
        }
    }
}

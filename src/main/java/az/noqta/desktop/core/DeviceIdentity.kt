/*
 * Gives this device a persisted random UUID id, created on first read, and a display name made of
 * the host name and the OS name.
 */
package az.noqta.desktop.core

import java.net.InetAddress
import java.util.UUID

/** A stable device id (persisted) + a readable name. */
object DeviceIdentity {
    val id: String get() {
        // A blank stored id counts as missing and is replaced with a new UUID.
        Prefs.str("device_id")?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also { Prefs.put("device_id", it) }
    }

    val name: String get() {
        val host = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "PC"
        return "$host · ${System.getProperty("os.name")}"
    }
}

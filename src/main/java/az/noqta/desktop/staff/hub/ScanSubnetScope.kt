/*
 * Packs the device's IPv4 address into a 32-bit Int and builds host ranges around it with bit
 * masks. It sweeps the near block with probeAllScope and tries the wider block only if nothing
 * answers.
 */
package az.noqta.desktop.staff.hub

import kotlin.ranges.IntRange
import okhttp3.HttpUrl

/**
 * Finds the desktop on this device's LAN. Sweeps the device's own subnet
 * (at least a /24, its own address skipped); for a [wide] scan on a network
 * wider than /24 it then sweeps the surrounding block of at most /22, minus
 * the hosts already probed. Returns the first host that answers, or null.
 */
internal suspend fun scanSubnetScope(
    lan: Pair<IntArray, Int>,
    id: Int,
    wide: Boolean,
): HttpUrl? {
    val (own, prefix) = lan
    // A first octet of 128 or more makes this Int negative; the masking below works bitwise and is
    // unaffected.
    val self = (own[0] shl 24) or (own[1] shl 16) or (own[2] shl 8) or own[3]
    // Host addresses of the /p block around this device, network and broadcast excluded.
    fun range(p: Int): IntRange {
        val mask = if (p >= 32) -1 else (-1).shl(32 - p)
        val s = self and mask
        return (s + 1)..((s or mask.inv()) - 1)
    }
    val near = range(maxOf(prefix, 24))
    probeAllScope(near.filter { it != self }, id)?.let { return it }
    if (!wide || prefix >= 24) return null
    val widePrefix = maxOf(prefix, 22)
    // For example, a /20 network on a wide scan sweeps its /22, which is 1022 hosts minus the 254
    // already covered, leaving 768.
    val wider = range(widePrefix).filter { it != self && it !in near }
    return probeAllScope(wider, id)
}

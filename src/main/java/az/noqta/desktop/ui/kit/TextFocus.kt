package az.noqta.desktop.ui.kit

import java.util.concurrent.ConcurrentHashMap

/**
 * Set of currently focused text fields registered via [trackTextFocus].
 * [active] is `true` while any of them has focus, which keeps [scanBursts] out of normal typing.
 */
object TextFocus {
    /**
     * A concurrent set, since focus changes and key events may run on different threads.
     */
    private val focused = ConcurrentHashMap.newKeySet<Any>()
    val active get() = focused.isNotEmpty()
    /**
     * Adding twice or removing an absent token changes nothing.
     */
    internal fun set(token: Any, on: Boolean) { if (on) focused.add(token) else focused.remove(token) }
}

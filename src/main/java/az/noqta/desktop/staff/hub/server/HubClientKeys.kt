/*
 * Remembers which local order id each device idempotency key produced, in a synchronized map that
 * drops its oldest entry once it holds more than 1000.
 */
package az.noqta.desktop.staff.hub.server

/** Device idempotency keys of order writes and the local order id each one produced (the latest 1000). */
class HubClientKeys {
    private val map = object : LinkedHashMap<String, String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 1000
    }

    @Synchronized fun remember(slot: String, localId: String) { map[slot] = localId }
    @Synchronized fun find(slot: String): String? = map[slot]
}

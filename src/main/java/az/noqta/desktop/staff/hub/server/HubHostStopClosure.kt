/*
 * Provides a shared Int callback that ignores its argument and returns null.
 */
package az.noqta.desktop.staff.hub.server

/** No-op int callback. */
internal object HubHostStopClosure : (Int) -> Nothing? {
    /**
     * The type Nothing? has null as its only possible value.
     */
    override fun invoke(it: Int): Nothing? = null
}

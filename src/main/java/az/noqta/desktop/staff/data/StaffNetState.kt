package az.noqta.desktop.staff.data

/** Global reachability marks — fed per request by the [StaffNet] stack. */
object StaffNetState {
    /**
     * Zero means no success or failure has been recorded yet.
     */
    @Volatile var lastOkAt: Long = 0L
    @Volatile var lastFailAt: Long = 0L

    /**
     * Wall-clock milliseconds; a later lastOkAt than lastFailAt means the last request outcome was
     * a success.
     */
    fun markReachable() { lastOkAt = System.currentTimeMillis() }
    fun markFailure() { lastFailAt = System.currentTimeMillis() }
}

package az.noqta.desktop

/** Build-time constants. */
object BuildInfo {
    /**
     * Build-time audience of this build (staff, biznes or terminal); AppAudience reads it.
     */
    const val AUDIENCE: String = "staff"
    const val VERSION: String = "1.0.15"
}

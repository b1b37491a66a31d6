package az.noqta.desktop

/** Build-time constants. */
object BuildInfo {
    /**
     * Build-time audience label for this build; which surface it selects depends on AppAudience.
     */
    const val AUDIENCE: String = "staff"
    const val VERSION: String = "1.0.15"
}

package az.noqta.desktop.staff.fiscal

import az.noqta.desktop.staff.data.remote.FiscalOutcome

/** What a fiscal run attempt produced. */
public sealed class RunResult {
    /** The attempt finished with an [outcome]. */
    public data class Done(val outcome: FiscalOutcome) : RunResult()

    /**
     * The attempt failed. [uncertain] marks a failure after which the register may still
     * have acted.
     */
    public data class Failed(
        public val message: String,
        public val uncertain: Boolean,
        public val code: String? = null,
    ) : RunResult()
}

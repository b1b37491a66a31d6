package az.noqta.desktop.staff.printing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Report of failed print jobs, one [PrintFailure] per failure.
 *
 * Concurrency: every write happens under [lock] (read-modify-write would
 * otherwise lose updates) and replaces the value in one step, so the compose
 * snapshot state fires once per mutation.
 */
object PrintAlerts {
    /** Current open failures, newest last. Compose-observable. */
    var failures by mutableStateOf<List<PrintFailure>>(emptyList())
        /**
         * Writes go only through the locked methods below.
         */
        private set

    private val lock = Any()

    /** Record new failures (no-op on empty — no snapshot churn). */
    fun add(list: List<PrintFailure>) {
        if (list.isEmpty()) return
        // Adding a new list instead of changing the old one keeps the read and the write inside
        // the lock, so concurrent adds are not lost.
        synchronized(lock) { failures = failures + list }
    }

    /**
     * Swap the [old] failures for [new]. Found by identity, so two distinct
     * failures with equal field values are never confused.
     */
    fun replace(old: List<PrintFailure>, new: List<PrintFailure>) {
        synchronized(lock) {
            // Only failures still present are removed, so a dismiss that happens at the same time
            // is not undone, though [new] is added anyway.
            failures = failures.filterNot { f -> old.any { it === f } } + new
        }
    }

    fun dismiss() { synchronized(lock) { failures = emptyList() } }
}

/*
 * Parses a settings JSON object into an immutable TermState, using a fixed lock ladder when the
 * object lists no lock choices.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.os
import com.google.gson.JsonObject

data class TermState(
    val ownerPinSet: Boolean,
    val lockChoices: List<Int>,
    val branches: List<TermBranch>,
) {
    companion object {
        /**
         * Values are seconds; TermUi.lockLabel shows 0 as never and 120 as 2 minutes.
         */
        val DEFAULT_LOCKS = listOf(0, 30, 60, 120, 300, 600)

        fun from(o: JsonObject): TermState {
            val set = o.b("owner_pin_set")
            var locks = o.a("lock_choices").map { it.int_() }
            // An empty lock_choices array falls back to DEFAULT_LOCKS, so a state built here
            // always has lock choices.
            if (locks.isEmpty()) locks = DEFAULT_LOCKS
            val branches = o.os("branches").map { TermBranch.from(it) }
            return TermState(set, locks, branches)
        }
    }
}

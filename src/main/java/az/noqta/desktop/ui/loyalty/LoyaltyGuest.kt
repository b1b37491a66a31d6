package az.noqta.desktop.ui.loyalty

import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonElement

/** A loyalty guest parsed from a guest JSON object.
 *
 *  [added] is the `added` field, `0` when absent. [rewards] is the `rewards` field, `0` when absent. */
internal data class LoyaltyGuest(
    val name:     String,
    val serial:   String,
    val stamps:   Int,
    val stampCount: Int,
    val reward:   String,
    /** the `rewards_available` field. */
    val rewardsAvailable: Int,
    val lastAt:   String,
    val state:    String = "",
    val added:    Int = 0,
    val rewards:    Int = 0,
) {
    /** Falls back to a generic label when the guest has no name. */
    val displayName: String get() = name.ifBlank { wt("loyalty_scan_guest") }

    companion object {
        /**
         * A null or non-object element still goes through obj(), so the fields fall back to the
         * helpers' defaults.
         */
        fun parse(json: JsonElement?): LoyaltyGuest {
            val o = json.obj()
            // Arguments are positional, so their order must match the constructor, from name
            // through rewards.
            return LoyaltyGuest(
                s(o, "name"),
                s(o, "serial"),
                i(o, "stamps"),
                i(o, "stamp_count"),
                s(o, "reward"),
                i(o, "rewards_available"),
                s(o, "last_at"),
                s(o, "state"),
                i(o, "added"),
                i(o, "rewards"),
            )
        }
    }
}

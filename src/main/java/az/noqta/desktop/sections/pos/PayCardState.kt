/*
 * Builds a loyalty snapshot of a looked-up card from a JSON object. The companion factory maps
 * each snake_case key, such as stamp_count or rewards_available, onto a field. It copies every
 * value straight across except hasStamp, which it works out from the programs list.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import com.google.gson.JsonObject

/** Loyalty state for a looked-up card. */
data class PayCardState(
    val name: String, val serial: String, val stamps: Int, val stampCount: Int,
    val reward: String, val rewards: Int,
    val hasStamp: Boolean = true,   // false only when "programs" is given and lacks "stamp"
    val phone: String = "", val discountPct: Double = 0.0,
    val balance: Double = 0.0, val balanceKind: String = "",
) {
    companion object {
        fun of(o: JsonObject): PayCardState {
            // A missing programs key gives true; a present one gives true only if some entry
            // equals stamp, so ["discount"] and an empty list both give false.
            val programs = if (o.present("programs"))
                o.a("programs").any { it.str() == "stamp" } else true
            return PayCardState(
                name = o.s("name"), serial = o.s("serial"),
                stamps = o.i("stamps"), stampCount = o.i("stamp_count"),
                reward = o.s("reward"), rewards = o.i("rewards_available"),
                hasStamp = programs,
                phone = o.s("phone"),
                discountPct = o.d("discount_pct"),
                balance = o.d("balance"), balanceKind = o.s("balance_kind"),
            )
        }
    }
}

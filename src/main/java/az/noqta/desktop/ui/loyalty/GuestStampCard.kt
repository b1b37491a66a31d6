package az.noqta.desktop.ui.loyalty

import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * The `stamp_card` / `rewards` shape of a guest JSON. Without `stamp_card`, or with an empty
 * one, `of` is null.
 */
internal data class GuestStampCard(val stamps: Int, val count: Int, val reward: String, val rewards: Int) {
    companion object {
        fun of(g: JsonObject): GuestStampCard? {
            if (!present(g, "stamp_card")) return null
            val sc = o(g, "stamp_card")
            // An empty stamp_card object counts as no card, the same as an absent one.
            if (sc.size() == 0) return null
            // Stamps and rewards come from the guest object, while count and reward come from the
            // nested card.
            return GuestStampCard(i(g, "stamps"), i(sc, "count"), s(sc, "reward"), i(g, "rewards"))
        }
    }
}

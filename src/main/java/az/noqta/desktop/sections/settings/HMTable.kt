/*
 * Builds a floor-plan table from a JSON object, filling defaults for absent fields and normalising
 * the position and shape.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** A floor-plan table; a position counts only when both x and y are present. */
internal data class HMTable(
    val id: Int,
    val name: String,
    val seats: Int = 0,
    val minSeats: Int = 0,
    val zone: String = "",
    val bookable: Int = 1,
    val priority: Int = 0,
    val x: Double? = null,
    val y: Double? = null,
    val w: Double = 120.0,
    val h: Double = 120.0,
    val shape: String = "rect",
) {
    val round: Boolean get() = shape == "round"
    val placed: Boolean get() = x != null && y != null

    companion object {
        /**
         * Optional fields are read only when present(...) holds for their key. Otherwise defaults
         * apply, so bookable becomes 1 and w and h become 120.0.
         */
        fun from(t: JsonObject): HMTable {
            val px = if (t.present("x")) t.d("x") else null
            val py = if (t.present("y")) t.d("y") else null
            // The position is all-or-nothing: x = 40.0 with no y gives x = null and y = null, so
            // placed is false.
            val hasPos = px != null && py != null
            // Any shape other than exactly "round" is stored as "rect", so round is true only for
            // that value.
            return HMTable(
                id = t.i("id"),
                name = t.s("name"),
                seats = t.i("seats"),
                minSeats = t.i("min_seats"),
                zone = t.s("zone"),
                bookable = if (t.present("bookable")) t.i("bookable") else 1,
                priority = t.i("priority"),
                x = if (hasPos) px else null,
                y = if (hasPos) py else null,
                w = if (t.present("w")) t.d("w") else 120.0,
                h = if (t.present("h")) t.d("h") else 120.0,
                shape = if (t.s("shape") == "round") "round" else "rect",
            )
        }
    }
}

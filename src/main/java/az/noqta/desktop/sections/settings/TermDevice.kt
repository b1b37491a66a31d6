/*
 * Maps one JSON object with snake_case keys onto a flat device record, and TermBranch.from builds
 * one for each terminal entry.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

data class TermDevice(
    val id: Int,
    val branchId: Int,
    val name: String,
    val zone: String,
    val device: String,
    val platform: String,
    val created: String,
    val lastSeen: String,
) {
    companion object {
        /**
         * The arguments are positional, so their order must follow the property order.
         */
        fun from(o: JsonObject) = TermDevice(
            o.i("id"), o.i("branch_id"), o.s("name"), o.s("zone"),
            o.s("device"), o.s("platform"), o.s("created"), o.s("last_seen"),
        )
    }
}

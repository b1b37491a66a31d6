/*
 * Builds the role-list response from JSON. Roles are taken from the result array, each read by
 * AccRole.from, along with permission keys, permission groups and management keys.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.a
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.str
import com.google.gson.JsonObject

/** `GET panel/role-list` cavabı. */
class AccRoleList(
    val roles: List<AccRole>,
    val perms: List<String>,                 // icazə açarları
    val groups: List<Pair<String, List<String>>>, // (qrup açarı, icazə açarları)
    val management: List<String> = ROLE_MANAGEMENT_DEFAULT,
) {
    companion object {
        fun from(o: JsonObject): AccRoleList {
            val g = o(o, "groups")
            val known = listOf("hall", "kitchen", "floor", "manage", "reports", "delivery")
            // Known group keys that are present come first, in the listed order. Any other keys
            // follow alphabetically. For example, groups reports, zeta, hall and alpha give the
            // order hall, reports, alpha, zeta.
            val keys = known.filter { g.has(it) } + g.keySet().filterNot { it in known }.sorted()
            return AccRoleList(
                roles = os(o, "result").map { AccRole.from(it) },
                perms = a(o, "perms").map { str(it) },
                groups = keys.map { k -> k to a(g, k).map { str(it) } },
                management = if (present(o, "management")) a(o, "management").map { str(it) } else ROLE_MANAGEMENT_DEFAULT,
            )
        }

        /**
         * A failed fetch passes through Result.map unchanged. Only a successful response is
         * parsed.
         */
        suspend fun load(): Result<AccRoleList> = accGetWhole("panel/role-list").map { from(it) }
    }

}

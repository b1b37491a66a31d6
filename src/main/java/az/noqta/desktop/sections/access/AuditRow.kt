/*
 * Holds one audit-log entry built from a JSON object and derives display text from it. from maps
 * each snake_case key to a field, actionLabel builds a lookup key for wt, and detailsText flattens
 * the details object into a one-line preview.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

data class AuditRow(
    val id: Int,
    val created: String,
    val branchId: Int,
    val actorType: String,
    val actorName: String,
    val action: String,
    val entityId: String,
    val details: JsonObject,
    val ip: String,
    val device: String,
) {
    /** Localised label: `audit_a_<action>`, falling back to the raw action. */
    val actionLabel: String
        get() {
            // For example, "panel/user-create" becomes "audit_a_user_create".
            val key = "audit_a_" + action.replace("panel/", "").replace("-", "_")
            val v = wt(key)
            // A result equal to the key itself counts as no label, so the raw action is shown.
            return if (v == key) action else v
        }

    /**
     * Both an empty id and "0" mean no entity.
     */
    val hasEntity: Boolean get() = entityId.isNotEmpty() && entityId != "0"

    /** Flattened "key: val · key: val" preview, skipping hidden keys and empty values. */
    val detailsText: String
        get() {
            val skip = setOf("id", "branch_id", "lang", "_token", "csrf")
            // Sorting keeps the preview order stable whatever order the JSON keys arrive in.
            return details.keySet().sorted()
                .mapNotNull { k ->
                    if (k in skip) return@mapNotNull null
                    // Null or empty values are dropped; values over 60 characters keep 60 plus
                    // "…", and _new_id is shown as "№" without its key name.
                    accJsonText(details.get(k))?.takeIf { it.isNotEmpty() }?.let { v ->
                        val sh = if (v.length > 60) v.take(60) + "…" else v
                        (if (k == "_new_id") "№" else "$k: ") + sh
                    }
                }
                .joinToString(" · ")
        }

    companion object {
        fun from(o: JsonObject) = AuditRow(
            id = i(o, "id"),
            created = s(o, "created"),
            branchId = i(o, "branch_id"),
            actorType = s(o, "actor_type"),
            actorName = s(o, "actor_name"),
            action = s(o, "action"),
            entityId = s(o, "entity_id"),
            details = o(o, "details"),
            ip = s(o, "ip"),
            device = s(o, "device"),
        )
    }
}

package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.ShopMath
import org.json.JSONObject

/**
 * A logged-in identity the hub PC enforces — a staff employee, a branch device,
 * or the owner's web workspace.
 */
data class HubIdentity(
    val role: String,               // "employee" | "branch" | "owner"
    val uid: Int?,
    val name: String,
    val branchId: Int?,
    val branchTitle: String,
    val canHall: Boolean,           // employees: waiter
    val canCook: Boolean,           // employees: kitchen food chefs
    val canBarista: Boolean,        // employees: barista chefs
    val managerFullAccess: Boolean, // employees: manager — does everything
    /** Optional per-employee permission set (the granular Staff model). `null` → fall back to the
     *  legacy booleans above. */
    val perms: Set<String>? = null,
    /** The business vertical from the branch roster; null when not given. */
    val businessType: String? = null,
) {
    val isEmployee get() = role == "employee"

    /** Whether the branch's business vertical is a shop. */
    val isShop: Boolean get() = ShopMath.isShop(businessType)

    /** Maximum item quantity allowed for this vertical. */
    val qtyMax: Int get() = ShopMath.qtyMax(isShop)

    /**
     * Capability check for a permission key. Owner/branch pass everything.
     * An employee uses their granular [perms] set when present (the Staff model), else the legacy
     * waiter/manager flags.
     */
    fun can(perm: String): Boolean {
        // Owner and branch identities bypass every permission key.
        if (!isEmployee) return true
        val set = perms
        // A present perms set is authoritative, even when empty: an empty set denies every
        // permission regardless of the legacy flags.
        return if (set != null) perm in set
        else when (perm) {
            // Legacy waiter: hall/pay/cancel_item → the waiter flag; refund → manager only.
            "hall", "pay", "cancel_item" -> canHall
            "refund" -> managerFullAccess
            else -> managerFullAccess
        }
    }
    // Role-level capabilities from the legacy flags; non-employees always qualify.
    val waiterCapable get() = !isEmployee || canHall
    val kitchenCapable get() = !isEmployee || canCook || canBarista
    val branchAdmin get() = !isEmployee || managerFullAccess

    /** Name shown for whoever acts under this identity. */
    val actorName: String get() = when {
        // A blank name is shown as "Owner" only for roles other than employee and branch.
        role == "employee" -> name
        role == "branch" -> branchTitle
        else -> name.ifBlank { "Owner" }
    }

    /**
     * Missing waiter, cook and barista flags default to true while manager access defaults to
     * false, so an identity without flags is a non-manager working every station.
     */
    companion object {
        /**
         * A missing role parses as "employee", the most restricted role.
         */
        fun fromJson(o: JSONObject): HubIdentity = HubIdentity(
            role = o.optString("role", "employee"),
            uid = if (o.has("uid") && !o.isNull("uid")) o.optInt("uid") else null,
            name = if (o.isNull("name")) "" else o.optString("name"),
            branchId = if (o.has("branch_id") && !o.isNull("branch_id")) o.optInt("branch_id") else null,
            branchTitle = if (o.isNull("branch_title")) "" else o.optString("branch_title"),
            canHall = if (o.isNull("can_hall")) true else o.optBoolean("can_hall", true),
            canCook = if (o.isNull("can_cook")) true else o.optBoolean("can_cook", true),
            canBarista = if (o.isNull("can_barista")) true else o.optBoolean("can_barista", true),
            managerFullAccess = o.optBoolean("manager_full_access", false),
            // Absent ⇒ null (legacy fallback); a JSON array ⇒ the exact granted set.
            perms = o.optJSONArray("perms")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() },
            // Null or blank → no business type.
            businessType = o.optString("business_type").takeIf { !o.isNull("business_type") && it.isNotBlank() },
        )
    }
}

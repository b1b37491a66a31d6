/*
 * Bundles a token with role, branch, employee details, permission flags and a currency symbol as
 * one immutable value.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Every property is nullable and defaults to null, so any subset can be supplied, and a permission
 * left null stays distinct from one set to false.
 */
data class IdentityResult(
    val token: String? = null,
    val role: String? = null,
    val uid: Int? = null,
    val name: String? = null,
    val phone: String? = null,
    val branch_id: Int? = null,
    val branch_title: String? = null,
    val employee_id: Int? = null,
    val position: String? = null,
    val staff_role: String? = null,
    // Permission flags
    val can_hall: Boolean? = null,
    val can_cook: Boolean? = null,
    val can_barista: Boolean? = null,
    val manager_full_access: Boolean? = null,
    val can_courier: Boolean? = null,
    val pin_terminal: Boolean? = null,
    // Branch currency symbol
    val currency_symbol: String? = null,
    val terminal: Boolean? = null,
)

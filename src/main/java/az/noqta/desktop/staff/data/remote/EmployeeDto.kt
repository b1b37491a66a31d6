package az.noqta.desktop.staff.data.remote

/**
 * Snake_case property names mirror the remote field names. Only id is required; every other field
 * defaults, so missing fields leave them null or false.
 */
data class EmployeeDto(
    val id: String,
    val name: String? = null,
    val position: String? = null,
    val phone: String? = null,
    val image: String? = null,
    val has_login: Boolean = false,
    val hourly_rate: Double? = null,
    val role: String? = null,
    val is_legacy_role: Boolean? = null,
    val can_cook: Boolean? = null,
    val can_barista: Boolean? = null,
    val full_access: Boolean? = null,
) {
    /** Returns the role if it is one of the known roles, otherwise "waiter". */
    fun effectiveRole(): String =
        when (role) {
            "manager", "waiter", "cook", "barista" -> role
            else -> "waiter"
        }
}

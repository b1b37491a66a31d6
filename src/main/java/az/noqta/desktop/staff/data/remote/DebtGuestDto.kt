package az.noqta.desktop.staff.data.remote

// debt
data class DebtGuestDto(val id: Int = 0, val name: String? = null, val phone: String? = null, val debt: Double? = null)

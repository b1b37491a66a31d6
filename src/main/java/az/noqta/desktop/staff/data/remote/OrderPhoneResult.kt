package az.noqta.desktop.staff.data.remote

/** Sifarişin telefon cavabı: {phone, pass_serial}. */
data class OrderPhoneResult(
    val phone: String = "",
    val pass_serial: String = ""
)

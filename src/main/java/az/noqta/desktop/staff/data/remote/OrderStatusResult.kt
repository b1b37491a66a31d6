package az.noqta.desktop.staff.data.remote

/** Sifariş statusu cavabı: {status}. */
data class OrderStatusResult(val status: String)

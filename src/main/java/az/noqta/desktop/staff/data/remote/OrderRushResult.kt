package az.noqta.desktop.staff.data.remote

/** Təcili sifariş cavabı: {rush:bool}. */
data class OrderRushResult(val rush: Boolean)

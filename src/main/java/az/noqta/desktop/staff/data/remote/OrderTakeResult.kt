package az.noqta.desktop.staff.data.remote

/** Sifarişin götürülməsi cavabı: {taken_by}. */
data class OrderTakeResult(val taken_by: String? = null)

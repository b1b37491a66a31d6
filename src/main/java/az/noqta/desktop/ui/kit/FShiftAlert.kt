package az.noqta.desktop.ui.kit

/** One fiscal-shift alert from panel/fiscal-shift-alerts. `openedAt` is the raw `opened_at` string from the API. */
data class FShiftAlert(
    val branchId: Int,
    val branchTitle: String,
    val hours: Double,
    val openedAt: String,
    val over: Boolean,
)

package az.noqta.desktop.staff.ui.cash

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet

/** Filialın kassa növbəsini yoxlayır və açır. */
object StaffCash {
    /**
     * null — sorğu xəta ilə bitdi.
     * true — filialda açıq növbə var.
     * false — açıq növbə yoxdur.
     */
    suspend fun isOpen(branchId: Int): Boolean? = when (
        val r = StaffNet.repository.cashShiftCurrent(branchId)
    ) {
        is ApiResult.Success -> r.data.shift != null
        is ApiResult.Error -> null
    }

    /** Uğurda `null`, xətada backend mesajı. */
    suspend fun open(branchId: Int, openingCash: String): String? = when (
        val open = StaffNet.repository.cashShiftOpen(branchId, openingCash)
    ) {
        is ApiResult.Success -> null
        is ApiResult.Error -> open.message
    }
}

package az.noqta.desktop.ui.loyalty

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

/**
 * Injectable seams for the Loyalty workflow. The defaults call
 * [Api.post] with the three loyalty endpoints.
 */
class LoyaltyOps(
    val lookup: suspend (branchId: Int, serial: String) -> ApiResult = { bid, serial ->
        Api.post(
            "panel/loyalty-guest-lookup",
            mapOf("branch_id" to bid, "serial" to serial),
        )
    },
    val stamp: suspend (branchId: Int, serial: String, qty: Int) -> ApiResult = { bid, serial, qty ->
        Api.post(
            "panel/loyalty-stamp-scan",
            mapOf(
                "branch_id" to bid,
                "serial" to serial,
                "qty" to qty,
                "force" to 1,
            ),
        )
    },
    val redeem: suspend (branchId: Int, serial: String) -> ApiResult = { bid, serial ->
        Api.post(
            "panel/loyalty-reward-redeem",
            mapOf("branch_id" to bid, "serial" to serial),
        )
    },
)

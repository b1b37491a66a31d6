/*
 * Coroutine body that saves a hold through ShopHolds.save and shows a translated toast, with the
 * returned date on success or the error message on failure.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.shop.ShopHolds
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class PosNewOrderNewOrderScreenSubmitClosure7x1(
    private val hid: String,
    private val holdDays: Int?,
    private val holdPhone: String,
    private val holdName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // on success the returned date has its dash-separated parts reversed and joined with dots
        when (val h = ShopHolds.save(hid, holdDays!!, holdPhone, holdName)) {
            is ApiResult.Ok -> Toast.show(tr("desk_shop_hold_done", str(h.result).split('-').reversed().joinToString(".")))
            is ApiResult.Err -> Toast.show(tr("desk_shop_hold_failed", h.message))
        }
    }
}

/*
 * Submits the issue-sheet form as one post built from the sheet's MutableState fields, then clears
 * busy. On success it hands the parsed card to onIssued and closes the sheet; on failure it stores
 * the message in error for the sheet.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.num

import kotlinx.coroutines.CoroutineScope

import java.time.LocalDate

/**
 * Issues a card via panel/giftcard-issue {branch_id,nominal,method,expires,recipient,
 * message,buyer_name,buyer_phone}; reports the new card or shows the error.
 */
internal class GiftCardsScreenIssueSheetClosure1x1x1(
    private val branchId: Int,
    private val onIssued: (Gift) -> Unit,
    private val onClose: () -> Unit,
    private val nominal: MutableState<String>,
    private val method: MutableState<String>,
    private val expires: MutableState<LocalDate?>,
    private val recipient: MutableState<String>,
    private val message: MutableState<String>,
    private val buyer: MutableState<String>,
    private val phone: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val nominalN = num(nominal.value)
        // An empty phone is sent as empty; otherwise 994 is prefixed, so 501234567 becomes
        // 994501234567. A null expiry is sent as an empty string. If num gives null, the raw
        // nominal text is sent.
        val body = mapOf(
            "branch_id" to branchId,
            "nominal" to (nominalN?.let { Mkt.num(it) } ?: nominal.value),
            "method" to method.value,
            "expires" to (expires.value?.let { DDate.ymd(it) } ?: ""),
            "recipient" to recipient.value,
            "message" to message.value,
            "buyer_name" to buyer.value,
            "buyer_phone" to (if (phone.value.isEmpty()) "" else "994${phone.value}"),
        )
        val r = Api.post("panel/giftcard-issue", body)
        // busy is cleared once the post returns and before branching, so both outcomes release it.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                // onIssued runs before onClose, so the caller has the new card before the sheet
                // closes.
                onIssued(Gift.of(r.result.obj()))
                onClose()
            }
            is ApiResult.Err -> error.value = r.message
        }
    }
}

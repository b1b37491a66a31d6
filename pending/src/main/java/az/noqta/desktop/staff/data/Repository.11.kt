package az.noqta.desktop.staff.data

import androidx.compose.runtime.internal.StabilityInferred
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.FiscalConfigDto
import az.noqta.desktop.staff.data.remote.FiscalStatus
import az.noqta.desktop.staff.data.remote.FiscalStepResult
import az.noqta.desktop.staff.data.remote.GuestVisitDto
import az.noqta.desktop.staff.data.remote.TechPinCheckResult
import az.noqta.desktop.staff.data.remote.TimeClockStatus
import az.noqta.desktop.staff.data.remote.TimeClockToggleResult

/**
 * Each method wraps one ApiService request in call, so callers get an ApiResult instead of
 * handling the request directly. The api default lets a different ApiService be passed in place of
 * ApiClient.api.
 */
@StabilityInferred(parameters = 0)
class Repository(
    private val api: ApiService = ApiClient.api,
) {
    suspend fun guestVisits(guestId: String): ApiResult<List<GuestVisitDto>> =
        call { api.guestVisits(guestId) }

    suspend fun timeClockToggle(): ApiResult<TimeClockToggleResult> =
        call { api.timeClockToggle() }

    suspend fun timeClockStatus(): ApiResult<TimeClockStatus> = call { api.timeClockStatus() }

    /**
     * branchId may be null, and it is passed on as null.
     */
    suspend fun techPinCheck(pin: String, branchId: Int?): ApiResult<TechPinCheckResult> =
        call { api.techPinCheck(pin, branchId) }

    suspend fun fiscalStatus(branchId: Int): ApiResult<FiscalStatus> =
        call { api.fiscalStatus(branchId) }

    suspend fun fiscalConfigGet(branchId: Int): ApiResult<FiscalConfigDto> =
        call { api.fiscalConfigGet(branchId) }

    /**
     * Every field, password and key included, is forwarded unchanged as a string; port and
     * defaultVat are not parsed or checked here. Only test and enabled are converted, to "1" or
     * "0". fiscalMode defaults to null, which lets callers leave it out.
     */
    @Suppress("LongParameterList")
    suspend fun fiscalConfigSave(
        branchId: Int,
        provider: String,
        host: String,
        port: String,
        path: String,
        username: String,
        password: String,
        merchantId: String,
        key: String,
        cashier: String,
        departmentName: String,
        defaultVat: String,
        test: Boolean,
        enabled: Boolean,
        fiscalMode: String? = null,
    ): ApiResult<FiscalConfigDto> = call {
        // Boolean flags are sent to the server as "1"/"0".
        api.fiscalConfigSave(
            branchId,
            provider,
            host,
            port,
            path,
            username,
            password,
            merchantId,
            key,
            cashier,
            departmentName,
            defaultVat,
            if (test) "1" else "0",
            if (enabled) "1" else "0",
            fiscalMode,
        )
    }

    /**
     * Optional ids and amount pass through as given, null included. fiscalPrint is the odd one
     * out: false is sent as null rather than "0", so only a set flag reaches the server, unlike
     * the "1"/"0" flags in fiscalConfigSave.
     */
    suspend fun fiscalStart(
        op: String,
        branchId: Int?,
        orderId: String?,
        amountQep: Int?,
        parentFiscalId: String?,
        fiscalPrint: Boolean = false,
    ): ApiResult<FiscalStepResult> =
        call {
            // The print flag is only sent when set.
            api.fiscalStart(
                op = op,
                branchId = branchId,
                orderId = orderId,
                amountQep = amountQep,
                parentFiscalId = parentFiscalId,
                fiscalPrint = if (fiscalPrint) "1" else null,
            )
        }

}

package az.noqta.desktop.staff.data

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.ApiEnvelope
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.IdentityResult
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Single gateway for all network calls. Every call is wrapped so the result is a typed
 * [ApiResult]: an unsuccessful envelope or a failure becomes [ApiResult.Error] (with the
 * server's message when present), and a dropped connection marks [StaffNetState].
 */
class Repository(private val api: ApiService) {

    private suspend fun <T> call(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
        return try {
            val env = block()
            // A failed envelope keeps the server's message and code, falling back to the generic
            // text only when the message is null.
            if (env.isSuccess) ApiResult.Success(env.result)
            else ApiResult.Error(env.message ?: tr("error_generic"), env.code)
        } catch (e: IOException) {
            // The request never completed at the transport level — server unreachable.
            StaffNetState.markFailure()
            // No server message exists here, so the localized no-connection text is used and no
            // code is passed.
            ApiResult.Error(tr("error_no_connection"))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; the generic Exception handler
            // below would otherwise swallow it and turn it into an error result.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a parse error, still becomes an Error, using its own
            // message when it has one; it does not mark the connection as failed.
            ApiResult.Error(e.message ?: tr("error_generic"))
        }
    }

    suspend fun login(phone: String, password: String, otp: String? = null) =
        call { api.login(phone, password, otp) }

    suspend fun logout() = call { api.logout() }

    suspend fun pinLogin(pin: String) = call { api.pinLogin(pin) }

    suspend fun pinStatus() = call { api.pinStatus() }

    suspend fun pinDisable(pin: String, password: String) =
        call { api.pinDisable(pin, password) }

    suspend fun agentHistory() = call { api.agentHistory() }

    suspend fun agentChat(message: String) = call { api.agentChat(message) }

    suspend fun agentClear() = call { api.agentClear() }

    suspend fun me(): ApiResult<IdentityResult> {
        val r = call { api.me() }
        // Money is updated only on success; a failed call leaves the previous symbol in place.
        if (r is ApiResult.Success) Money.update(r.data.currency_symbol)   // keep the currency symbol in sync
        return r
    }

    suspend fun branchList() = call { api.branchList() }

    suspend fun pushRegister(deviceToken: String, branchId: String?) =
        call { api.pushRegister(deviceToken, branchId) }

}

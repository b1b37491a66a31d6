package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import java.io.IOException

/** Back-office calls of the access screens that answer with the server's message. */
object DesktopApi {
    /** Sets (login_phone, login_pass) or removes (login_remove) the venue login of form's branch_id. */
    suspend fun submitBranchLogin(form: Map<String, String>): Result<String> =
        when (val r = Api.post("panel/branch-update", form)) {
            is ApiResult.Ok -> Result.success(r.message.orEmpty())
            is ApiResult.Err -> Result.failure(IOException(r.message))
        }
}

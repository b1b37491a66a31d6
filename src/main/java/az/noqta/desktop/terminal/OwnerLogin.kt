/*
 * Posts a login to mapi/login with the formatted phone, the password and an optional OTP, and maps
 * the reply to Ok, NeedOtp or Err. Success needs a non-blank token whose role is exactly owner;
 * any other role gives Err after the token is passed to TerminalDevice.forget.
 */
package az.noqta.desktop.terminal

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.azPhoneFormat

/**
 * Owner mobile login. Phone + password (+ optional OTP when the server asks for it).
 * The returned token is accepted only when its role is owner; otherwise it is forgotten.
 */
sealed class OwnerLogin {
    data class Ok(
        val token: String,
    ) : OwnerLogin()

    data class NeedOtp(
        val message: String?,
    ) : OwnerLogin()

    data class Err(
        val message: String,
    ) : OwnerLogin()

    companion object {
        suspend fun run(
            digits: String,
            password: String,
            otp: String?,
        ): OwnerLogin {
            val payload = buildMap<String, Any?> {
                put("phone", azPhoneFormat(digits))
                put("password", password)
                // A null or blank OTP is sent as null.
                put("otp", otp?.takeIf { it.isNotBlank() })
            }
            // For error code need_otp, NeedOtp carries the server message only when a non-blank
            // OTP was sent; on a first attempt without one it is null.
            return when (val r = Api.postAs("", "mapi/login", payload)) {
                is ApiResult.Err ->
                    if (r.code == "need_otp") NeedOtp(otp?.takeIf { it.isNotBlank() }?.let { r.message })
                    else Err(r.message)
                is ApiResult.Ok -> {
                    val o = obj(r.result)
                    val token = s(o, "token")
                    when {
                        token.isBlank() -> Err(tr("login_unexpected_response"))
                        // Any role string other than exactly owner fails here.
                        s(o, "role") != "owner" -> {
                            TerminalDevice.forget(token)
                            Err(tr("desk_term_need_owner"))
                        }
                        else -> Ok(token)
                    }
                }
            }
        }
    }
}

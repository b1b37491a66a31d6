/*
 * Checks sign-in at the API level the way LoginScreen sends it: mapi/login with phone, password,
 * an optional OTP code and the device fields, then parseIdentity to turn the reply into a Session.
 * It covers a manager bound to a branch, logout revoking the token on the server, the server's
 * refusal message, and the need_otp step for an owner. Creating the class calls
 * BackendStub.shared() so the back end is up before any request, and every test logs out
 * afterwards.
 */
package az.noqta.desktop.login

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.DeviceIdentity
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sign-in as LoginScreen sends it: mapi/login with its form, then parseIdentity and AppState.set. */
class SignInTest {
    init { BackendStub.shared() }

    /**
     * otp is null on a first attempt; the phones here carry country code, brackets and dashes,
     * while the screen tests type bare digits for the same accounts.
     */
    private fun login(phone: String, password: String, otp: String? = null) = runBlocking {
        Api.post("mapi/login", mapOf(
            "phone" to phone, "password" to password, "otp" to otp,
            "device_id" to DeviceIdentity.id, "device_name" to DeviceIdentity.name,
        ))
    }

    @AfterEach fun out() = runBlocking { AppState.logout() }

    @Test fun `right password signs a manager in to their branch, logout revokes the token`() = runBlocking {
        val r = login("+994 (50) 222-33-44", "manager123")
        val s = AppState.parseIdentity(r.json)
        assertNotNull(s)
        AppState.set(s)
        val now = AppState.session!!
        assertTrue(now.isManager)
        assertEquals(1, now.branch)
        assertEquals("Mərkəz", now.branchName)
        // mapi/me succeeds only because AppState.set made Api send the new token.
        assertTrue(Api.get("mapi/me").ok)
        // Kept before logout, which clears the session that holds it.
        val token = now.token
        AppState.logout()
        // postAs sends the old token explicitly; the auth error shows the server revoked it, not
        // just that the client dropped it.
        val after = Api.postAs(token, "mapi/logout") as ApiResult.Err
        assertEquals("auth", after.code)
    }

    @Test fun `wrong password gives the server's error and no session`() {
        val r = login("+994 (50) 222-33-44", "nope") as ApiResult.Err
        assertEquals(BackendStub.MSG_BAD_LOGIN, r.message)
        assertNull(AppState.session)
    }

    @Test fun `an account with OTP asks for it, then signs the owner in without a branch`() {
        assertEquals("need_otp", (login("+994 (50) 555-66-77", "owner123") as ApiResult.Err).code)
        // Resent with the code, the same login succeeds; an owner has no branch until one is
        // picked.
        val s = AppState.parseIdentity(login("+994 (50) 555-66-77", "owner123", "123456").json)!!
        assertTrue(s.isOwner)
        assertNull(s.branch)
    }
}

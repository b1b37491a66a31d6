package az.noqta.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.File

/**
 * The signed-in session. It is kept on disk, sealed with [TokenBox], so a restart can restore it.
 */
object AppState {
    private val file by lazy { File(AppDirs.data, "session.json") }

    var session: Session? by mutableStateOf(null)
        private set

    /**
     * Restores the persisted session, provided it can be read and carries a non-blank token.
     */
    fun restore() {
        // Any failure (missing file, unreadable seal, bad JSON) yields null and leaves the app
        // signed out rather than throwing.
        val persisted = runCatching { Gson().fromJson(TokenBox.open(file.readText()), Session::class.java) }.getOrNull()
        if (persisted != null && persisted.token.isNotBlank()) set(persisted)
    }

    /**
     * Sets (or clears, with null) the signed-in session, wires it to the API client and stores it
     * sealed on disk; clearing deletes the stored copy.
     */
    fun set(s: Session?) {
        // A different token means a different account: drop what was planned under the previous one.
        if (s?.token != session?.token) PlanStore.clear()
        session = s
        // A null session counts as neither shop nor clothing.
        I18n.setShop(s?.isShop == true, s?.isClothing == true)
        Api.setToken(s?.token)
        // Scope the offline reads-through-cache to this identity: different user/branch → different
        // bucket, so one login never sees another's cached data. Logout (null) uses an empty scope.
        OfflineCache.setScope(
            s?.let { "${it.role}-${it.uid}-${it.employeeId ?: 0}-${it.branch ?: 0}" } ?: ""
        )
        // Only a logout removes the file; a failed write is swallowed, so the in-memory session
        // still works but may not survive a restart.
        if (s == null) file.delete()
        else runCatching { file.writeText(TokenBox.seal(Gson().toJson(s))) }
    }

    /**
     * Switches the active provider branch (persisted).
     * @param businessType the selected branch's type
     * @param shopKind the selected branch's shop kind
     */
    fun selectBranch(id: Int, title: String, businessType: String? = null, shopKind: String? = null) {
        // Without a session there is nothing to switch, so the call does nothing.
        val s = session ?: return
        set(s.copy(selectedBranchId = id, selectedBranchTitle = title, selectedBranchType = businessType, selectedBranchKind = shopKind))
    }

    /**
     * Re-synchronizes the identity-bound facts that were fixed at sign-in (terminal PIN gate,
     * permissions, business type, shop kind and the selected branch's type and kind) from mapi/me.
     * No-op when there is no signed-in session or nothing changed; a failed fetch never logs anyone out.
     */
    suspend fun refreshIdentity() {
        // The token is captured before the fetch so the check after the suspension can tell
        // whether the session changed meanwhile.
        val hadToken = session?.token ?: return
        val me = Api.getWhole("mapi/me")
        // A failed or unreachable mapi/me leaves the session untouched, so being offline never
        // signs anyone out.
        if (!me.ok) return
        val o = me.result.obj()
        // Re-check AFTER the suspension: a logout/account switch made while mapi/me was in flight
        // must win, otherwise this would resurrect or mix into the dead session. Token must match.
        val s = session?.takeIf { it.token == hadToken } ?: return
        var updated = s.copy(
            pinTerminal = if (s.role == "branch") o.b("pin_terminal") else s.pinTerminal,
            perms = Session.permsOf(o)
        )
        // Non-owner sessions take the business type and shop kind from the response when present.
        if (!s.isOwner && o.present("business_type"))
            updated = updated.copy(businessType = o.sn("business_type"))
        if (!s.isOwner && o.present("shop_kind"))
            updated = updated.copy(shopKind = o.sn("shop_kind"))
        // An owner with a selected branch but no branch type resolves the branch row from the
        // branch list (best-effort; a failed fetch leaves the fields as they are).
        if (s.isOwner && s.selectedBranchId != null && s.selectedBranchType == null) {
            val list = Api.getWhole("mapi/branch-list")
            if (list.ok) list.result.objs()
                .firstOrNull { it.i("id") == s.selectedBranchId }?.let { row ->
                    updated = updated.copy(
                        selectedBranchType = row.sn("business_type") ?: "restaurant",
                        selectedBranchKind = row.sn("shop_kind")
                    )
                }
        }
        // A shop branch still missing its kind is resolved from the branch list the same way.
        if (s.isOwner && s.selectedBranchId != null &&
            ShopMath.isShop(updated.selectedBranchType) && updated.selectedBranchKind == null) {
            // This second fetch also runs when the first lookup set a shop type without a kind;
            // the blank fallback stops it from repeating on later refreshes.
            val list = Api.getWhole("mapi/branch-list")
            if (list.ok) list.result.objs()
                .firstOrNull { it.i("id") == s.selectedBranchId }?.let { row ->
                    updated = updated.copy(selectedBranchKind = row.sn("shop_kind") ?: "")
                }
        }
        // Data-class equality skips set when nothing changed, so an unchanged refresh neither
        // rewrites the file nor clears PlanStore.
        // The branch-list fetches also suspend, so the token is checked again before writing back.
        if (updated != s && session?.token == hadToken) set(updated)
    }

    /**
     * Logs out: asks the server to revoke the token, then clears the session and its stored copy.
     */
    suspend fun logout() {
        // The revoke request goes out while the token is still set on the API client; set(null)
        // clears it only afterwards.
        if (session != null) Api.post("mapi/logout")
        set(null)
    }

    /**
     * Parses an identity payload into a [Session]. Blank token → null.
     */
    fun parseIdentity(json: JsonElement, terminal: Boolean = false): Session? {
        val r = json.obj()
        val token = r.s("token")
        // Sessions are never built with a blank token, matching the check in restore.
        return if (token.isBlank()) null else Session.from(r, token, terminal)
    }
}

package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject
import java.io.IOException

data class AccBranch(
    val id: Int, val title: String, val address: String, val phone: String,
    /** Login phone; null or "" = not set. */
    val loginPhone: String?,
    /** null = field absent; true = phone+PIN required; false = phone-only. */
    val pinEnabled: Boolean? = null,
    /** Optional trade type. */
    val businessType: String? = null,
    val shopKind: String? = null,

) {
    val loginStatus: String?
        get() {
            // A null phone means the field was absent, so there is no status line at all, unlike
            // an empty phone.
            val p = loginPhone ?: return null
            // An empty phone is returned as the "not set" text, while any other value is formatted
            // into the {phone} placeholder.
            return if (p.isEmpty()) wt("branch_login_status_none")
            else wt("branch_login_status_set").replace("{phone}", AzPhone.pretty(p))
        }
    /**
     * Both null and empty count as no login, so this can be false while loginStatus still returns
     * text.
     */
    val hasLogin: Boolean get() = !loginPhone.isNullOrEmpty()

    /** [id] under the name the login form uses. */
    val branchId: Int get() = id

    /**
     * In from, a pin_enabled present as JSON null reads as true, only 1 is otherwise true, and
     * absence gives null.
     */
    companion object {
        /**
         * Decodes one branch-list row. login_phone and pin_enabled may be absent,
         * so each one is guarded rather than read blindly.
         */
        fun from(o: JsonObject) = AccBranch(
            id = i(o, "id"), title = s(o, "title"), address = s(o, "address"), phone = s(o, "phone"),
            loginPhone = o["login_phone"]?.takeIf { !it.isJsonNull }?.let { s(o, "login_phone") },
            pinEnabled = if (o.has("pin_enabled")) o["pin_enabled"].isJsonNull || i(o, "pin_enabled") == 1 else null,
            businessType = sn(o, "business_type"),
            shopKind = sn(o, "shop_kind")
        )

        /** GET mapi/branch-list → the branches. */
        suspend fun list(): Result<List<AccBranch>> = when (val r = Api.get("mapi/branch-list")) {
            is ApiResult.Ok -> Result.success(r.result.objs().map { from(it) })
            is ApiResult.Err -> Result.failure(IOException(r.message))
        }
    }
}

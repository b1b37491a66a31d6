package az.noqta.desktop.sections.access

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Checks the PIN and saves the staff form, creating a new employee or updating the existing one. */
private fun saveStaffSheet(
    e: AccEmployee?,
    branchId: Int,
    scope: CoroutineScope,
    err: MutableState<String?>,
    pin: MutableState<String>,
    pinClear: MutableState<Boolean>,
    name: MutableState<String>,
    position: MutableState<String>,
    phone: MutableState<String>,
    rate: MutableState<String>,
    salary: MutableState<String>,
    pct: MutableState<String>,
    base: MutableState<String>,
    role: MutableState<String>,
    busy: MutableState<Boolean>,
    isNew: Boolean,
    onDone: () -> Unit,
    photo: MutableState<AccUpload?>,
) {
    err.value = null
    // An empty PIN passes this check. A non-empty PIN must be exactly 4 characters, and only its
    // length is checked, not whether it is digits. When clearing is on, the typed PIN is ignored
    // because an empty string is sent instead.
    if (pin.value.isNotEmpty() && pin.value.length != 4 && !pinClear.value) {
        err.value = wt("pin_invalid")
        return
    }
    val form = mutableMapOf(
        "name" to name.value.trim(),
        "position" to position.value.trim(),
        "phone" to if (phone.value.isEmpty()) "" else AzPhone.format(phone.value),
        "hourly_rate" to accNumField(rate.value),
        "salary_month" to accNumField(salary.value),
        "sales_pct" to accNumField(pct.value),
        "sales_base" to base.value,
        "role" to role.value,
        "pin" to if (pinClear.value) "" else pin.value,
    )
    if (e != null) {
        form["id"] = e.id.toString()
        // pin_clear is only sent for an existing employee. For a new one, clearing just sends an
        // empty pin.
        if (pinClear.value) form["pin_clear"] = "1"
    } else {
        form["branch_id"] = branchId.toString()
    }
    busy.value = true
    scope.launch {
        // The endpoint follows isNew, while the id or branch_id field follows whether e is null.
        // Callers must keep the two consistent.
        val endpoint = if (isNew) "panel/employee-create" else "panel/employee-update"
        val r = accMultipart(endpoint, form, photo.value)
        // busy is reset before the result is checked, so it clears on both success and error.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt(if (isNew) "staff_added" else "staff_updated"))
                onDone()
            }
            is ApiResult.Err ->
                err.value = r.message.ifBlank {
                    wt(if (isNew) "staff_add_failed" else "staff_update_failed")
                }
        }
    }
}

/**
 * Posts a staff login account change (set or remove) to the API and reports the result through
 * the toast or the error state.
 */
private fun postStaffLogin(
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    form: Map<String, Any?>,
    ok: String,
    fail: String,
) {
    err.value = null
    busy.value = true
    scope.launch {
        val r = Api.post("panel/employee-access-update", form)
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(ok)
                onDone()
            }
            is ApiResult.Err -> err.value = r.message.ifBlank { fail }
        }
    }
}

/** Sets or updates the staff member's login credentials. */
private fun setStaffLoginAccount(
    e: AccEmployee,
    phone: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    postStaffLogin(
        scope, err, busy, onDone,
        form = mapOf(
            "id" to e.id,
            "login_phone" to "+994${phone.value}",
            "login_password" to password.value,
        ),
        ok = wt("employee_login_saved"),
        fail = wt("employee_login_save_failed"),
    )
}

/** Closes the removal prompt and removes the staff login account. */
private fun removeStaffLoginAccount(
    e: AccEmployee,
    askRemove: MutableState<Boolean>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // The prompt closes before the request starts, so it stays closed even if removal fails.
    askRemove.value = false
    postStaffLogin(
        scope, err, busy, onDone,
        form = mapOf("id" to e.id, "login_remove" to "1"),
        ok = wt("employee_login_removed"),
        fail = wt("employee_login_remove_failed"),
    )
}

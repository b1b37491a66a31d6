/*
 * Wraps the roster in a scroll container and returns it as a composable lambda that takes a
 * JsonElement it ignores.
 */
package az.noqta.desktop.sections.access

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement

@Composable
internal fun AccountStaffScreenScrollContent(
    all: List<AccEmployee>,
    rows: List<AccEmployee>,
    sortKey: MutableState<String?>, asc: MutableState<Boolean>,
    editing: MutableState<AccEmployee?>,
    roles: MutableState<List<AccRole>>, ctx: Ctx,
    loginFor: MutableState<AccEmployee?>,
    confirm2fa: MutableState<AccEmployee?>,
    confirmDelete: MutableState<AccEmployee?>
): @Composable (JsonElement) -> Unit {
    // The lambda captures `all` and `rows` as they are at this call, so new lists need a new call.
    // The MutableState holders stay live because they are read at composition.
    return { _: JsonElement ->
        DScroll {
            StaffScreenListContent(
                all = all, rows = rows, sortKey = sortKey, asc = asc, editing = editing,
                roles = roles, ctx = ctx, loginFor = loginFor, confirm2fa = confirm2fa,
                confirmDelete = confirmDelete
            )
        }
    }
}

package az.noqta.desktop.staff.data

import androidx.compose.runtime.internal.StabilityInferred
import az.noqta.desktop.staff.data.remote.ApiEnvelope
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.EmployeeDto
import az.noqta.desktop.staff.data.remote.EmployeeLoginResult
import az.noqta.desktop.staff.data.remote.GuestDto
import az.noqta.desktop.staff.data.remote.GuestLookupResult

// Staff and guest remote calls. Each function wraps one ApiService request and
// passes its envelope through the shared call helper.
@StabilityInferred(parameters = 0)
class Repository(
    private val api: ApiService,
) {
    /** Guest lookup by serial within a branch. */
    suspend fun guestLookupBySerial(branchId: String, serial: String): ApiResult<GuestLookupResult> =
        call { api.guestLookupBySerial(branchId, serial) }

    /** Employees of a branch. */
    suspend fun employeeList(branchId: String): ApiResult<List<EmployeeDto>> = call { api.employeeList(branchId) }

    /** Creates an employee; the boolean flags are sent as 1/0. */
    suspend fun employeeCreate(branchId: String, name: String, position: String, phone: String?, hourlyRate: String?, role: String, canCook: Boolean, canBarista: Boolean, fullAccess: Boolean): ApiResult<Map<String, Any>> =
        call { api.employeeCreate(branchId, name, position, phone, hourlyRate, role, if (canCook) 1 else 0, if (canBarista) 1 else 0, if (fullAccess) 1 else 0) }

    /**
     * Same 1/0 mapping of the three flags as employeeCreate, so both requests send them in one
     * form; id picks the employee instead of branchId.
     */
    suspend fun employeeUpdate(id: String, name: String, position: String, phone: String?, hourlyRate: String?, role: String, canCook: Boolean, canBarista: Boolean, fullAccess: Boolean): ApiResult<Map<String, Any>> =
        call { api.employeeUpdate(id, name, position, phone, hourlyRate, role, if (canCook) 1 else 0, if (canBarista) 1 else 0, if (fullAccess) 1 else 0) }

    /**
     * Returns Unit on success, so the caller reloads the list itself to see the removal.
     */
    suspend fun employeeDelete(id: String): ApiResult<Unit> = call { api.employeeDelete(id) }

    /** Updates an employee's personal login (phone, password or removal). */
    suspend fun employeeLoginUpdate(id: String, loginPhone: String?, loginPassword: String?, loginRemove: String?): ApiResult<EmployeeLoginResult> =
        call { api.employeeLoginUpdate(id, loginPhone, loginPassword, loginRemove) }

    /** Guest base list. */
    suspend fun guestList(): ApiResult<List<GuestDto>> = call { api.guestList() }
    /**
     * Only phone is required; the other fields are nullable strings passed through unchanged,
     * including visitCount, totalSpent, stamps and points, which are not parsed as numbers here.
     */
    suspend fun guestUpdate(id: String, phone: String, name: String?, visitCount: String?, totalSpent: String?, stamps: String?, points: String?, birthday: String?): ApiResult<Map<String, Any>> =
        call { api.guestUpdate(id, phone, name, visitCount, totalSpent, stamps, points, birthday) }
    /**
     * Like employeeDelete, success carries no body, and any failure comes back through the shared
     * call helper as an ApiResult rather than a thrown error.
     */
    suspend fun guestDelete(id: String): ApiResult<Unit> = call { api.guestDelete(id) }

}

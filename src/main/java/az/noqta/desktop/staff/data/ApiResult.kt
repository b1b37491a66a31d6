/*
 * Success carries data; Error, an ApiResult<Nothing>, carries a message and optional code.
 */
package az.noqta.desktop.staff.data

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String, val code: String? = null) : ApiResult<Nothing>()
}

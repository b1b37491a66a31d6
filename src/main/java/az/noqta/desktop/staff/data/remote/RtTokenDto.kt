/*
 * Wraps a single url string with no default, so it must always be supplied.
 */
package az.noqta.desktop.staff.data.remote

data class RtTokenDto(val url: String)

/*
 * Holds two optional values, lan and seen_ago, which stay null unless supplied.
 */
package az.noqta.desktop.staff.data.remote

data class HubInfo(
    val lan: String? = null,
    val seen_ago: Int? = null,
)

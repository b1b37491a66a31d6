/*
 * One chat message; absent fields default to zero, empty text or null.
 */
package az.noqta.desktop.staff.data.remote

data class AgentMessageDto(val id: Int = 0, val role: String = "", val content: String = "", val created: String? = null)

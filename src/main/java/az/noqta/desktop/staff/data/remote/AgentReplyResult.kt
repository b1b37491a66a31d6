/*
 * Agent reply with a refusal flag; absent fields default to empty, false or null.
 */
package az.noqta.desktop.staff.data.remote

data class AgentReplyResult(val reply: String = "", val refused: Boolean = false, val created: String? = null)

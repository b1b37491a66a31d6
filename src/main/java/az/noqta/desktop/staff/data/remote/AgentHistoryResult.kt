package az.noqta.desktop.staff.data.remote

// AI köməkçisi
data class AgentHistoryResult(val configured: Boolean = false, val messages: List<AgentMessageDto> = emptyList())

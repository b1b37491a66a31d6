package az.noqta.desktop.core

/**
 * One plan tier: its price, marketing copy and included limits.
 */
data class PlanTier(
    val key: String,
    val name: String,
    val price: Int,
    val tagline: String,
    val plus: String,
    val features: List<String>,
    val aiChats: Int,
    val notIncluded: List<String>,
    val pos: Int,
    val kds: Int,
)

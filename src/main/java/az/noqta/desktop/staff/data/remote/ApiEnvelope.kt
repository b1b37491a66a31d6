/*
 * Generic response wrapper carrying a status, optional message and code, and a typed result.
 */
package az.noqta.desktop.staff.data.remote

// ─── Ümumi cavab zərfi ──────────────────────────────────────────────────────
data class ApiEnvelope<T>(
    val status: String,
    val message: String? = null,
    val result: T? = null,
    val code: String? = null,
    val section_title: String? = null,
) {
    /**
     * Only the exact, case-sensitive status "success" counts as success.
     */
    val isSuccess get() = status == "success"
}

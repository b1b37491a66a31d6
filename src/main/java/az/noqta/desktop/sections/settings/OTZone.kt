/*
 * Immutable zone row keyed by a Long; every text field defaults to empty and active defaults to
 * true.
 */
package az.noqta.desktop.sections.settings

internal data class OTZone(
    val key: Long,
    val zid: String = "",
    val az: String = "", val ru: String = "", val en: String = "",
    val price: String = "", val min: String = "", val free: String = "", val eta: String = "",
    val active: Boolean = true,
)

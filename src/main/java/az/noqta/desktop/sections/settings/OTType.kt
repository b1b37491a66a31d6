package az.noqta.desktop.sections.settings

// Order-type config row.
internal data class OTType(
    val service: String = "0",
    val price: String = "0",
    val vat: String = "",
    val runner: Boolean = true,
    val precheck: Boolean = false,
    val copies: String = "1",
    val enabled: Boolean = false,
    val name: String = "")

package az.noqta.desktop.sections.stock

/** Usage-unit choice: key, display label and factor to the base unit. */
data class SUnitOpt(
    val key: String,           // "" base · "kg"/"g"/"l"/"ml" unit switch · "p:{packKey}" bulk pack
    val label: String,
    val f: Double,             // multiplier to base (1 = identity)
)

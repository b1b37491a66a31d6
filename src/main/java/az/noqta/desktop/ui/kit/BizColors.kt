package az.noqta.desktop.ui.kit

/** Colours the business screens name by role. */
object BizColors {
    val Warning = NQ.amberText
}

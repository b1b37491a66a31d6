package az.noqta.desktop.core

/**
 * need may be null; nothing here requires it.
 */
data class PlanPrompt(val title: String, val text: String, val need: String?) {
    /** The same prompt under the names PlanStore gives its fields. */
    constructor(title: String, message: String, feature: String?, @Suppress("UNUSED_PARAMETER") named: Unit = Unit) :
        this(title, message, feature)
}

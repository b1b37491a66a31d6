package az.noqta.desktop.core

/**
 * need may be null; nothing here requires it.
 */
data class PlanPrompt(val title: String, val text: String, val need: String?)

/*
 * Only ok is required; title, error and needPin have defaults, so callers may omit them.
 */
package az.noqta.desktop.sections.pos

data class CardCall(val ok: Boolean, val title: String = "", val error: String? = null, val needPin: Boolean = false)

package az.noqta.desktop.ui.loyalty

/** The result line of a finished loyalty action: the text, an optional sub line, and whether a
 *  new reward came with it. */
internal data class LoDone(
    val text: String,
    val sub: String = "",
    val newReward: Boolean = false,
)

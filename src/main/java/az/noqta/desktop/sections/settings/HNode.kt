package az.noqta.desktop.sections.settings

/**
 * A node in the HTML body tree. tag "#text" is a text leaf.
 */
internal class HNode(
    val tag: String,
    val cls: Set<String> = emptySet(),
    val attrs: Map<String, String> = emptyMap(),
    val text: String? = null,
) {
    val kids = mutableListOf<HNode>()
    val isText: Boolean get() = tag == "#text"
    /**
     * Inline nodes are text leaves, br and span; other tags are treated as block.
     */
    val inline: Boolean get() = isText || tag == "br" || tag == "span"
}

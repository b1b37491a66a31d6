package az.noqta.desktop.sections.menu

/**
 * Category nesting: parents first, then their subcategories.
 * parent_id=0 means top-level; rows not placed that way (e.g. whose
 * parent is not in this list) are appended at the end.
 */
internal object MCats {
    fun ordered(cats: List<MCat>): List<MCat> {
        val out = mutableListOf<MCat>()
        for (top in cats.filter { it.parentId == 0 }) {
            out.add(top)
            // Children match only when the id text equals parentId's decimal form, so an id like
            // "07" never matches.
            out += cats.filter { it.parentId.toString() == top.id }
        }
        // Leftovers keep their input order, and nothing placed already is added twice.
        cats.forEach { c -> if (out.none { it.id == c.id }) out.add(c) }
        return out
    }

    /** "Parent › Child" for a category id, falling back to its own name. */
    fun label(id: String, cats: List<MCat>): String {
        if (id.isEmpty() || id == "0") return ""
        val c = cats.firstOrNull { it.id == id } ?: return ""
        // Only one parent level is shown, even for deeper nesting.
        if (c.parentId != 0) cats.firstOrNull { it.id == c.parentId.toString() }
            ?.let { return "${it.name} › ${c.name}" }
        return c.name
    }
}

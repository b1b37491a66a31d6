package az.noqta.desktop.api

import az.noqta.desktop.sections.menu.MItem

/** Whether a product may be deleted: the back end lists where each one is still used (combos, lunches). */
object ItemUsage {
    /** The places the list names for [m] (`used_in`); empty when it is free. */
    fun places(m: MItem): List<String> =
        m.o.get("used_in")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

    /** True while something still uses [m], so the back end refuses its delete. */
    fun isBlocked(m: MItem): Boolean = places(m).isNotEmpty()
}

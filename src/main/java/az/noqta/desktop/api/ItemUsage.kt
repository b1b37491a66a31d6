package az.noqta.desktop.api

import az.noqta.desktop.core.a
import az.noqta.desktop.sections.menu.MItem

/** Whether a product is still named elsewhere (a combo, a lunch), as the menu list reports it. */
object ItemUsage {
    /** True when the list names places that use the product; the back end then refuses its delete. */
    fun isBlocked(m: MItem): Boolean = a(m.o, "used_in").size() > 0
}

package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * A modifier group: a mode (single = pick one; multi = pick between min/max)
 * plus the option list.
 */
internal class ModGroup(val o: JsonObject) {
    val id = i(o, "id")
    val az = s(o, "name_az")
    val en = s(o, "name_en")
    val ru = s(o, "name_ru")
    /**
     * Any mode other than "multi", including a missing one, is treated as single.
     */
    val single = s(o, "mode") != "multi"
    val minSel = i(o, "min_sel")
    /**
     * An absent max_sel defaults to 1, so a multi group without it allows one pick.
     */
    val maxSel = if (present(o, "max_sel")) i(o, "max_sel") else 1
    val options: List<JsonObject> = os(o, "options")
    val usedBy = i(o, "used_by")

    val name: String get() = mPick(az, en, ru)

    /** A short human summary of the selection rule, e.g. "Single · required". */
    val rule: String get() = if (single)
        /**
         * A single group counts as required only when minSel is above zero.
         */
        wt("mod_mode_single") + if (minSel > 0) " · " + wt("mod_required") else ""
    else
        wt("mod_mode_multi") + " · " + wt("mod_min") + " $minSel · " + wt("mod_max") + " $maxSel"
}

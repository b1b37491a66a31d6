package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/** Category: id, name az/en/ru, vat, parentId, marginMin, course, cookMin.
 *  A row WITH a parentId is a subcategory. */
internal class Cat(val o: JsonObject) {
    /**
     * Fields are read once at construction, so later edits to o are not reflected here.
     */
    val id = i(o, "id"); val az = s(o, "name_az"); val en = s(o, "name_en"); val ru = s(o, "name_ru")
    val vat = s(o, "vat"); val parentId = i(o, "parent_id")
    val marginMin = dn(o, "margin_min")          // null when not set
    val course = inn(o, "course")                // null when not set
    val cookMin = inn(o, "cook_min")             // null when not set
    /**
     * A missing or zero parent_id counts as top-level; only a positive id marks a subcategory.
     */
    val isSub get() = parentId > 0
    val name get() = mPick(az, en, ru); val azFirst get() = mAzFirst(az, en, ru)
}

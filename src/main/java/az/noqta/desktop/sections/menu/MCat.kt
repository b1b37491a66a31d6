package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * Category. The name prefers Azerbaijani, falling back to the other
 * languages if missing.
 */
internal class MCat(val o: JsonObject) {
    /**
     * The id is a string but parentId is an int, so lookups compare parentId.toString() with id.
     */
    val id = s(o, "id")
    val parentId = i(o, "parent_id")
    val name get() = mAzFirst(s(o, "name_az"), s(o, "name_en"), s(o, "name_ru"))
}

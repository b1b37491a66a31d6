/*
 * Holds one category with names in three languages and an optional parent and course; of builds it
 * from a JSON object, and name picks the label for a language through pickName.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

data class Category(
    val id: String,
    val az: String,
    val en: String,
    val ru: String,
    val parentId: String?,
    val course: Int?,
) {
    fun name(lang: String) = pickName(lang, az, en, ru)

    companion object {
        // course is read only when present reports the key and is otherwise null, so an absent
        // course stays apart from any number.
        fun of(o: JsonObject) = Category(
            id = o.s("id"),
            az = o.s("name_az"),
            en = o.s("name_en"),
            ru = o.s("name_ru"),
            // A blank or "0" parent means a top-level category.
            parentId = o.s("parent_id").takeIf { it.isNotBlank() && it != "0" },
            course = if (o.present("course")) o.i("course") else null,
        )
    }
}

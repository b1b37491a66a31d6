/*
 * Holds one course template as Compose state, so edits to its three names or item ids recompose
 * the UI. The from function builds it from JSON, out serializes it back with the same keys, and
 * copy gives a new instance with the same values.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.a
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/** A courses/meals template ("menu qovluğu"). */
internal class Course(az: String = "", en: String = "", ru: String = "", items: List<Int> = emptyList()) {
    var az by mutableStateOf(az); var en by mutableStateOf(en); var ru by mutableStateOf(ru)
    var items by mutableStateOf(items)
    fun copy() = Course(az, en, ru, items)
    /**
     * A linked map keeps the keys in this insertion order when written out.
     */
    fun out() = linkedMapOf<String, Any>("name_az" to az, "name_en" to en, "name_ru" to ru, "items" to items)
    companion object {
        fun from(o: JsonObject) = Course(s(o, "name_az"), s(o, "name_en"), s(o, "name_ru"),
            a(o, "items").map { it.int_() })
        // Each default starts with an empty item list.
        fun defaults() = listOf(Course("Şorba", "Soup", "Суп"), Course("İsti yemək", "Main", "Горячее"), Course("İçki", "Drink", "Напиток"))
    }
}

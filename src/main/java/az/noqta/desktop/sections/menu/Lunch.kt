/*
 * Wraps one lunch-package JSON object and reads its fields once, at construction; the title, day
 * list, hours and course line are rebuilt from them on each access, and status() turns the two
 * availability flags into a label and a color.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.ui.graphics.Color

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

/**
 * A lunch package: several dishes as one combo, available in a time
 * window on selected days. [mode] defaults to "choice".
 */
internal class Lunch(val o: JsonObject) {
    val id = i(o, "id")
    val az = s(o, "title_az")
    val en = s(o, "title_en")
    val ru = s(o, "title_ru")
    val price = d(o, "price")
    val mode = s(o, "mode").ifEmpty { "choice" }
    val days = a(o, "days").map { int(it) }
    val from = s(o, "time_from")
    val to = s(o, "time_to")
    val active = i(o, "active") != 0
    val availableNow = b(o, "available_now")
    val coursesToday = os(o, "courses_today")

    /** Courses as raw JSON. */
    val coursesRaw = o(o, "courses_raw")

    val title get() = mPick(az, en, ru)
    /**
     * Each day number becomes the wording key "bl_d" plus that number, so days [1, 3] show the
     * texts for bl_d1 and bl_d3, joined by ", ".
     */
    val daysText get() = days.joinToString(", ") { wt("bl_d$it") }
    /**
     * From and to are joined with an en dash, e.g. "12:00–15:00".
     */
    val hours get() = "$from–$to"

    /** Today's courses in one line: "Course: item / item · ...". */
    val coursesText: String
        get() = coursesToday.joinToString(" · ") { c ->
            val cat = mPick(s(c, "name_az"), s(c, "name_en"), s(c, "name_ru")).ifEmpty { "—" }
            val items = os(c, "items").joinToString(" / ") {
                mPick(s(it, "title_az"), s(it, "title_en"), s(it, "title_ru"))
            }
            "$cat: $items"
        }

    /**
     * availableNow is checked before active, so a package flagged available now shows green even
     * when active is 0.
     */
    fun status(): Pair<String, Color> = when {
        availableNow -> wt("bl_now_on") to NQ.green
        active -> wt("bl_now_off") to NQ.gray
        else -> wt("bl_inactive") to NQ.amberText
    }
}

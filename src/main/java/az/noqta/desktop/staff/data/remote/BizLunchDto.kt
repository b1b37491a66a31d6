/*
 * Holds one business-lunch offer with its price, serving window, current availability and today's
 * courses, and picks a title to show for a given language.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class BizLunchDto(
    val id: Int,
    val title_az: String? = null,
    val title_en: String? = null,
    val title_ru: String? = null,
    val price: Double = 0.0,
    val time_from: String? = null,
    val time_to: String? = null,
    val available_now: Boolean = false,
    val courses_today: List<LunchCourseDto> = emptyList()
) {
    // Non-blank title in the requested language, else non-blank Azerbaijani, else any English/Russian title.
    fun displayTitle(lang: String): String {
        val ru = title_ru?.takeIf { it.isNotBlank() }
        val en = title_en?.takeIf { it.isNotBlank() }
        val az = title_az?.takeIf { it.isNotBlank() }
        // Example: lang "en", title_en " ", title_az null, title_ru "Обед" leaves en and az null,
        // so the raw blank title_en " " is returned ahead of title_ru.
        return when (lang) {
            "ru" -> ru ?: az ?: title_en ?: title_ru ?: ""
            "en" -> en ?: az ?: title_en ?: title_ru ?: ""
            else -> az ?: title_en ?: title_ru ?: ""
        }
    }
}

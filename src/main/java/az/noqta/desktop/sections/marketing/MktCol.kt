package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/** Table column spec for the marketing list slices. [sort] gives the
 *  comparable key; [cell] renders the value for a row; a [content] that gives a text is drawn as that text. */
class MktCol<T>(
    title: String = "",
    weight: Float = 1f,
    end: Boolean = false,
    sort: ((T) -> Comparable<*>)? = null,
    cell: (@Composable (T) -> Unit)? = null,
    label: String = title, w: Float = weight, align: TextAlign? = null, right: Boolean = end,
    sortBy: ((T) -> Comparable<*>)? = sort, key: ((T) -> Comparable<*>)? = sortBy, val mono: Boolean = false,
    content: (@Composable (T) -> Any?)? = null,
) {
    // The same column is written with several parameter names (label/title, w/weight, ...).
    val title = label
    val weight = w
    val end = right || align == TextAlign.End
    val sort = key
    val cell: @Composable (T) -> Unit = cell ?: { r -> content?.invoke(r)?.let { if (it is String) MktText(it, mono = mono) } }
}

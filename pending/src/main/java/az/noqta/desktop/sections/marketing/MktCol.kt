package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

/** Table column spec for the marketing list slices. [sort] gives the
 *  comparable key; [cell] renders the value for a row. */
class MktCol<T>(
    val title: String,
    val weight: Float = 1f,
    val end: Boolean = false,
    val sort: ((T) -> Comparable<*>)? = null,
    val cell: @Composable (T) -> Unit,
)

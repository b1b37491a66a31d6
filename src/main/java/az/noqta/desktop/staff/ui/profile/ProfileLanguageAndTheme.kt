/*
 * Renders, inside the caller's column, a gray label above LangRow for language, then a gray label
 * above a Seg offering three theme choices.
 */
package az.noqta.desktop.staff.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.login.LangRow

@Composable
fun ColumnScope.ProfileLanguageAndTheme() {
    Text(
        tr("profile_language"),
        style = inter(12.sp, FontWeight.Medium, NQ.gray),
    )
    LangRow()

    Text(
        tr("theme_title"),
        style = inter(12.sp, FontWeight.Medium, NQ.gray),
    )
    // Each item pairs a stored key with its translated label; selecting, e.g., "dark" sets
    // NQ.themePref and persists "dark" under the "theme" preference key.
    Seg(
        items = listOf("light" to tr("theme_light"), "dark" to tr("theme_dark"), "system" to tr("theme_auto")),
        selected = NQ.themePref,
        onSelect = { NQ.themePref = it; Prefs.put("theme", it) },
    )
}

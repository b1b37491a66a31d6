/*
 * Builds a help card body inside a column scope. For indexes 1 to 4 it adds a row containing a
 * small teal dot and a line of text looked up through wt. The rows are spaced 6 dp apart and
 * aligned to the start.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Help card body: four bulleted lines of localized help text.
 */
internal val Acc1cHelpCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        (1..4).forEach { i ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The row aligns its children to the top, so the 7 dp top padding moves the 5 dp
                // dot down toward the first line of the 13 sp text.
                Box(
                    Modifier.padding(top = 7.dp).size(5.dp).clip(CircleShape).background(NQ.tealDark),
                )
                // The key is built from the loop index, so i = 3 gives "acc_help_3".
                Text(
                    wt("acc_help_$i"),
                    style = inter(13.sp, color = NQ.text2),
                )
            }
        }
    }
}

package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.inter

// Card for a single auto-discount rule, with edit and delete actions that set the screen's dialog states.
internal fun AutoDiscRuleRow(
    cats: Map<Int, String>,
    editingState: MutableState<Rule?>,
    deletingState: MutableState<Rule?>,
): @Composable (Rule) -> Unit = { r ->
    Column(
        Modifier.fillMaxSize().alpha(if (r.active) 1f else 0.75f)
            .clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = { Row(verticalAlignment = Alignment.CenterVertically, content = { Text(r.name, style = inter(15.sp, FontWeight.Bold, if (r.active) NQ.black else NQ.gray), modifier = Modifier.weight(1f)); MktBadge(if (r.active) wt("ad_on") else wt("ad_off"), if (r.active) NQ.green else NQ.gray) }); Text(summary(r, cats), style = inter(13.sp, color = NQ.text2)); Spacer(Modifier.weight(1f)); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, content = { Spacer(Modifier.weight(1f)); DButton(wt("ad_edit"), Icons.Outlined.Edit, onClick = { editingState.value = r }); DButton(wt("ad_delete"), Icons.Outlined.Delete, onClick = { deletingState.value = r }) }) },
    )
}

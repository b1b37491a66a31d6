package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.staff.ui.AppScaffold
import az.noqta.desktop.staff.ui.Card
import az.noqta.desktop.staff.ui.CardDivider
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
fun TechMenuScreen(onBack: () -> Unit, onAnnotationQueue: () -> Unit) {
    AppScaffold(
        selected = "tech",
        title = "Texniki keçidlər",
        subtitle = "Qoşulma, qeydiyyat və sinxronizasiya",
        showBack = true,
        onBack = onBack,
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            TechLink(
                "Annotasiya növbəsi",
                "Tapşırıqları brauzerdə aç və işlə",
                Icons.Outlined.Description,
                onAnnotationQueue,
            )
            CardDivider()
            TechLink(
                "Avtomatik sinxronizasiya", "Məzmun bazasını countries.json-la sən (Admin)",
                Icons.Outlined.Sync,
            ) {}
            CardDivider()
            TechLink(
                "Noqta hesabı ilə giriş", "Backend avtorizasiyası üçün", Icons.Outlined.Key,
            ) {}
            CardDivider()
            TechLink(
                "Naviqasiyaya qayıt", "Hansı səhifəyə düşmək istəyirsən", Icons.Outlined.Link,
            ) {}
        }
    }
}

// A clickable menu row: icon tile, title with subtitle, and a trailing chevron; highlighted on hover.
@Composable
private fun TechLink(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // A single remembered source is given to both hoverable and clickable, and the hover flag is
    // read from it. Without remember, each recomposition would create a new source and lose the
    // hover state.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    // Modifier order matters here. Clip comes before background so the hover fill has rounded
    // corners, and padding comes last so the padded area is also highlighted and clickable. The
    // null indication means there is no ripple, so the hover fill is the only visual feedback.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (hover) NQ.grayLight else Color.Transparent)
            .hoverable(src)
            .clickable(src, null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon)
        // weight(1f) gives the text column all the leftover width, which keeps the chevron at the
        // right edge even with long titles.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(title, style = inter(14.5.sp, FontWeight.SemiBold, NQ.black))
            Text(subtitle, style = inter(12.5.sp, color = NQ.gray))
        }
        // The description is null because the chevron is decorative and the title text carries the
        // meaning.
        Icon(Icons.Outlined.ChevronRight, null, tint = NQ.faint)
    }
}

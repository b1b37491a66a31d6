package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
private fun PageThumb(page: IpPage, number: Int, removable: Boolean, onRemove: () -> Unit) {
    Box(
        Modifier.size(96.dp, 128.dp).clip(RoundedCornerShape(10.dp))
            .background(NQ.grayLight).border(1.dp, NQ.border, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        val t = page.thumb
        // With no thumbnail, a PDF icon and the page name stand in; the page name also serves as
        // the image's content description.
        if (t != null) Image(t, page.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Column(
            Modifier.align(Alignment.Center).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(36.dp), tint = NQ.red)
            Text(page.name, style = inter(10.sp, color = NQ.gray), textAlign = TextAlign.Center, maxLines = 2)
        }
        // The page number badge is drawn after the image, so it stays visible over cropped
        // thumbnails in the bottom-start corner.
        Text(
            "$number",
            style = inter(12.sp, FontWeight.Bold, NQ.onAccent),
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                .clip(RoundedCornerShape(6.dp)).background(NQ.tealDark)
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
        if (removable) {
            // The remove control appears only when removable is true. The inner 3.dp padding comes
            // after clickable, so the whole 22.dp circle is clickable and the icon glyph is inset
            // within it.
            Icon(
                Icons.Outlined.Close, null,
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                    .clip(RoundedCornerShape(11.dp)).background(Color.Black.copy(alpha = 0.55f))
                    .clickable(onClick = onRemove).pointerHoverIcon(PointerIcon.Hand).padding(3.dp),
                tint = NQ.onAccent,
            )
        }
    }
}

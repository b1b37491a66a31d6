package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.RemoteImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.I
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.painterResource
import javax.swing.JColorChooser
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.TextUnit
import kotlin.math.abs
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.Triple
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeCap

@Composable
fun MktSectionHead(icon: Int, title: String, caption: String) {
    // Fixed 30dp tile with the icon at 15dp, half its size, centred.
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
            .background(Mkt.teal50).border(1.dp, Mkt.teal100, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center
    ) { Icon(painterResource(icon), title, Modifier.size(15.dp), tint = Mkt.tealStrong) }
    Column {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = NQ.ink)
        Text(caption, fontSize = 10.5.sp, color = NQ.inkSubtle)
    }
}

@Composable
fun ChipRadio(label: String, sel: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick).clip(RoundedCornerShape(99.dp))
            .background(if (sel) Mkt.teal50 else NQ.surface)
            .border(1.dp, if (sel) Mkt.tealStrong else NQ.border, RoundedCornerShape(99.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) { Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = if (sel) NQ.ink else NQ.inkMuted, maxLines = 1) }
}

@Composable
fun ChipsWithHint(label: String, hint: String, children: @Composable RowScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        Text(label, fontSize = 10.5.sp, color = NQ.inkSubtle, fontWeight = FontWeight.Medium)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weighted inner row takes the leftover width, keeping the hint icon and text
            // pinned to the right edge.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) { children() }
            Icon(painterResource(I.Sparkle), hint, Modifier.size(12.dp), tint = Mkt.tealStrong)
            // The hint is held to one line so a long hint cannot push the chips onto a second row.
            Text(hint, fontSize = 10.sp, color = NQ.inkSubtle, maxLines = 1)
        }
    }
}

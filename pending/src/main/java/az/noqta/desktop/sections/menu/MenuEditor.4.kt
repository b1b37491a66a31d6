package az.noqta.desktop.sections.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Image as SkiaImage

// ── Photo crop (pan + uniform zoom) ──────────────────────────────

private const val PHOTO_VIEW = 400

/**
 * Sheet that scales the image to cover a square viewport, lets the user pan and zoom it
 * inside the viewport and hands back what the viewport shows.
 */
@Composable
fun MPhotoCrop(bytes: ByteArray, onCancel: () -> Unit, onDone: (ByteArray, ImageBitmap) -> Unit) {
    val src = remember(bytes) { runCatching { SkiaImage.makeFromEncoded(bytes) }.getOrNull() }
    // An undecodable input closes the sheet. onCancel runs from an effect rather than directly
    // during composition.
    if (src == null) { LaunchedEffect(Unit) { onCancel() }; return }
    // The preview is only for display; render draws from the full-resolution src.
    val preview = remember(bytes) { MImages.decode(bytes, 1600) ?: src.toComposeImageBitmap() }
    val density = LocalDensity.current
    val vp = with(density) { PHOTO_VIEW.dp.toPx() }
    // The larger of the two ratios makes the shorter side fill the viewport, so the image always
    // covers it at zoom 1. A 800×400 image in a 400 px viewport gets max(0.5, 1) = 1, shown as
    // 800×400.
    val cover0 = maxOf(vp / src.width, vp / src.height)
    var zoom by remember { mutableStateOf(1f) }
    val displayedW = src.width * cover0 * zoom
    val displayedH = src.height * cover0 * zoom
    var offset by remember {
        // Centres the cover-scaled image; both offsets are zero or negative.
        mutableStateOf(Offset((vp - src.width * cover0) / 2f, (vp - src.height * cover0) / 2f))
    }

    // Draws the part of the image inside the viewport and encodes it as JPEG.
    fun render(): Pair<ByteArray, ImageBitmap>? {
        // The output side is the viewport in pixels, so it depends on screen density.
        val size = vp.toInt().coerceAtLeast(1)
        val out = Bitmap().apply { allocN32Pixels(size, size) }
        Canvas(out).apply {
            clear(Color.TRANSPARENT)
            drawImageRect(
                src,
                Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeXYWH(offset.x, offset.y, displayedW, displayedH),
                SamplingMode.MITCHELL,
                Paint().apply { isAntiAlias = true },
                true,
            )
        }
        // A failed encode returns null, and confirming then shows an error toast.
        val jpeg = SkiaImage.makeFromBitmap(out).encodeToData(EncodedImageFormat.JPEG, 88)?.bytes ?: return null
        return jpeg to out.asComposeImageBitmap()
    }

    // Keeps the image covering the whole viewport.
    fun clamp(o: Offset, w: Float = displayedW, h: Float = displayedH): Offset = Offset(
        o.x.coerceIn(vp - w, 0f),
        o.y.coerceIn(vp - h, 0f),
    )

    DSheet(
        title = wt("photo_crop_title"),
        onClose = onCancel,
        onConfirm = {
            val out = render()
            if (out != null) onDone(out.first, out.second) else Toast.show(tr("error_generic"))
        },
        confirmLabel = wt("photo_crop_apply"),
        width = 480.dp,
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier.size(PHOTO_VIEW.dp).clipToBounds()
                    .border(1.dp, NQ.border)
                    .pointerInput(displayedW, displayedH) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // The clamp range vp - w..0 is never empty, because the displayed size
                            // is at least vp for zoom ≥ 1.
                            offset = clamp(Offset(offset.x + drag.x, offset.y + drag.y))
                        }
                    },
            ) {
                Image(
                    preview,
                    null,
                    modifier = Modifier.layout { measurable, constraints ->
                        val placeable = measurable.measure(
                            Constraints.fixed(
                                displayedW.toInt().coerceAtLeast(1),
                                displayedH.toInt().coerceAtLeast(1),
                            ),
                        )
                        // The layout keeps the viewport's size, so the oversized image is placed
                        // at the offset and clipToBounds cuts off the rest.
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(offset.x.toInt(), offset.y.toInt())
                        }
                    },
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ZoomOut, null, tint = NQ.gray, modifier = Modifier.size(18.dp))
            Slider(
                value = zoom, onValueChange = {
                    val cx = vp / 2f - offset.x; val cy = vp / 2f - offset.y
                    val factor = it / zoom; zoom = it
                    offset = clamp(
                        Offset(vp / 2f - cx * factor, vp / 2f - cy * factor),
                        src.width * cover0 * it,
                        src.height * cover0 * it,
                    )
                }, valueRange = 1f..3f,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = NQ.tealDark,
                    activeTrackColor = NQ.tealDark,
                    inactiveTrackColor = NQ.border,
                ),
            )
            Icon(Icons.Outlined.ZoomIn, null, tint = NQ.gray, modifier = Modifier.size(18.dp))
        }
    }
}

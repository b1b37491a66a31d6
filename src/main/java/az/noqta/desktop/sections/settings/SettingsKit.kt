/*
 * Gathers small helpers and composables for the Settings tabs: text, number and time formatting,
 * clipboard and browser actions, image conversion and loading, QR display and PNG export, and
 * card, toggle, segmented and empty-state building blocks. Most functions stand alone. The QR pair
 * both go through SetQR: one draws its matrix on a canvas, the other writes its PNG bytes to a
 * file picked in a save dialog. Several overloads only rename a parameter and forward to the main
 * composable, so the behaviour lives in one place.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DSegStyle
import az.noqta.desktop.ui.kit.DSegmented
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.dSwitchColors
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberRemoteImage
import az.noqta.desktop.ui.kit.saveFileDialog

import com.google.gson.JsonObject

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.time.OffsetDateTime
import java.util.Locale

import javax.imageio.ImageIO

import kotlin.math.abs

// Small helpers shared by the Settings tabs.

/** Replaces the common HTML entities with their characters; `&amp;` is handled last. */
fun htmlUnescape(s: String): String =
    s.replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")

val StatusDone = Color(0xFF15803D)
/**
 * Both getters would otherwise compile to the same JVM method name, getStatusDone, so the
 * lowercase alias gets its own name.
 */
@get:JvmName("statusDoneAlias") val statusDone get() = StatusDone

val TilePurple = Color(0xFF7C3AED)
/**
 * Same JVM name clash as statusDone, resolved the same way.
 */
@get:JvmName("tilePurpleAlias") val tilePurple get() = TilePurple

/** Puts the text on the system clipboard and shows a confirmation toast. */
fun copyText(s: String) {
    // runCatching swallows any clipboard exception, and the toast on the next line is shown
    // whether or not the copy succeeded.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(s), null) }
    Toast.show(wt("ts_copied"))
}

/** Opens the URL in the default browser; failures are ignored. */
fun openUrl(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/**
 * Whole values below 1e15 print without a fraction, so 3.0 gives "3", while 2.5 gives "2.5" and
 * 1e16 gives "1.0E16". NaN fails the equality test, and Infinity fails the size test, so both fall
 * back to toString.
 */
fun numStr(v: Double): String =
    if (v == kotlin.math.round(v) && abs(v) < 1e15) v.toLong().toString() else v.toString()

/** Formats an ISO/UTC stamp in Baku time; keeps the raw text when it can't be parsed. */
fun bakuFromUtc(s: String?): String {
    // Null or blank input yields an empty string rather than a formatted date.
    if (s.isNullOrBlank()) return ""
    return runCatching {
        // A stamp carrying an offset is moved to the same instant in the Baku zone, then shown as
        // local date-time.
        DDate.show(OffsetDateTime.parse(s).atZoneSameInstant(DDate.BAKU).toLocalDateTime())
    }.getOrElse {
        // If offset parsing throws, DDate.parseUtc gets a second try; if that also gives null, the
        // raw input is returned unchanged.
        DDate.parseUtc(s)?.let { d -> DDate.show(d) } ?: s
    }
}

/** Re-encodes an image file as PNG; falls back to the original bytes for known image types. */
fun imageFileToPng(f: File): Pair<ByteArray, String>? {
    // An unreadable file returns null before any decoding is tried.
    val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
    // ImageIO.read gives null for formats it has no reader for, and exceptions are caught, so
    // either case falls through to the extension check.
    val buffered = runCatching { ImageIO.read(f) }.getOrNull()
    if (buffered != null) {
        val out = java.io.ByteArrayOutputStream()
        // ImageIO.write returns false when no PNG writer accepts the image; the code then falls
        // through and keeps the original bytes.
        if (ImageIO.write(buffered, "png", out)) return out.toByteArray() to "image/png"
    }
    // The lowercased extension picks the MIME type, so "logo.WEBP" maps to image/webp. Any other
    // extension makes the whole function return null.
    val mime = when (f.extension.lowercase(Locale.ROOT)) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        else -> return null
    }
    return bytes to mime
}

/**
 * A missing key makes get return null, which gives false. A key holding JSON null also gives
 * false.
 */
fun JsonObject.present(key: String): Boolean = get(key)?.let { !it.isJsonNull } ?: false

@Composable
fun SetQRView(text: String, size: Dp = 180.dp) {
    // The matrix is rebuilt only when text changes. A null result shows the placeholder icon
    // instead.
    val matrix = remember(text) { SetQR.matrix(text) }
    // The box is 16dp larger than size, and 8dp padding on each side leaves exactly size for the
    // canvas.
    Box(Modifier.size(size + 16.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
        .border(1.dp, NQ.Border, RoundedCornerShape(8.dp)).padding(8.dp),
        contentAlignment = Alignment.Center) {
        if (matrix == null) {
            Icon(Icons.Outlined.QrCode2, null, Modifier.size(40.dp), tint = Color(0xFF9CA3AF))
        } else {
            Canvas(Modifier.size(size)) {
                // Cell size is the canvas width divided by the module count. For example, 360px
                // across 45 modules gives 8px cells. The same value is used vertically.
                val cell = this.size.width / matrix.width
                for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                    // Each dark module is drawn 0.6px wider and taller than its cell, so
                    // neighbours overlap and fractional cell sizes leave no gaps.
                    if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.6f, cell + 0.6f))
                }
            }
        }
    }
}

@Composable
fun SetQRSaveButton(text: String, filename: String, modifier: Modifier = Modifier) {
    // The click handler is rebuilt only when text or filename changes.
    val onClick = remember(text, filename) {
        {
            // When saveFileDialog returns null, nothing is written and no toast is shown.
            saveFileDialog(filename, tr("mac_settings_save_png"))?.let { chosen ->
                val out = if (chosen.name.lowercase(Locale.ROOT).endsWith(".png")) chosen else File(chosen.parentFile, chosen.name + ".png")
                // The PNG is generated only after a target is chosen. A name without .png gets it
                // appended, so "qr" becomes "qr.png" while "QR.PNG" is kept as is.
                val png = SetQR.png(text)
                // A null PNG shows the generic error. A write failure shows the exception message,
                // or the generic error when the message is null.
                if (png == null) Toast.show(tr("error_generic"))
                else runCatching { out.writeBytes(png) }
                    .onSuccess { Toast.show(tr("desk_saved_file", out.name)) }
                    .onFailure { Toast.show(it.message ?: tr("error_generic")) }
            }
            // The explicit Unit makes the lambda's type () -> Unit rather than Unit?, matching
            // onClick.
            Unit
        }
    }
    DButton(tr("mac_settings_save_png"), Icons.Outlined.FileDownload, modifier = modifier, onClick = onClick)
}

/** Decodes encoded image bytes; returns null when they can't be decoded. */
fun decodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

@Composable
fun SetRemoteImage(
    path: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    grayscale: Boolean = false,
    placeholder: Color = NQ.GrayLight,
) {
    val bitmap = rememberRemoteImage(path)
    // Until a bitmap is available, a box with the same modifier keeps the layout size and shows
    // the placeholder colour.
    if (bitmap == null) {
        Box(modifier.background(placeholder))
    } else {
        // With grayscale set, a colour matrix at saturation 0 removes all colour from the image.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
            colorFilter = if (grayscale) ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) else null,
        )
    }
}

/** [SetCard] with its hint given as [sub]. */
@Composable
fun SetCard(modifier: Modifier, title: String, sub: String, content: @Composable ColumnScope.() -> Unit) =
    SetCard(modifier, title, hint = sub, content = content)

/** [SetRemoteImage] by [url], over [background] until it has loaded. */
@Composable
fun SetRemoteImage(url: String, modifier: Modifier = Modifier, background: Color) =
    SetRemoteImage(url, modifier, placeholder = background)

/**
 * subtitle defaults to hint, so callers may pass either one. If both are given, subtitle is shown.
 */
@Composable
fun SetCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    hint: String? = null,
    // The hint line, as some screens name it.
    subtitle: String? = hint,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title, subtitle and caller content stack with 12dp gaps. A blank or null title or subtitle
    // is left out rather than shown empty.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(NQ.White)
            .border(1.dp, NQ.Border, RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = {
            if (!title.isNullOrBlank()) Text(title, style = inter(16.sp, FontWeight.SemiBold, NQ.Black))
            if (!subtitle.isNullOrBlank()) Text(subtitle, style = inter(12.5.sp, color = NQ.Gray))
            content()
        },
    )
}

/** Small grey hint text. */
@Composable
fun SetHint(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier, style = inter(12.sp, color = NQ.Gray))

/** Toggle switch with a trailing label; the whole row is clickable. */
@Composable
fun SetCheck(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // A click anywhere on the row calls onChange with the opposite of checked. When enabled is
    // false, the row ignores clicks.
    Row(
        modifier.clip(RoundedCornerShape(8.dp))
            .clickable(
                enabled = enabled,
                onClick = { onChange(!checked) },
            )
            .pointerHoverIcon(PointerIcon.Hand),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The switch reports its new value through the same onChange, so row and switch clicks
        // reach the caller identically.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.height(h),
            enabled = enabled,
            colors = dSwitchColors(),
        )
        Text(label, style = inter(13.5.sp, FontWeight.Medium, NQ.Black))
    }
}

/** [SetCheck] with its change handler named [onCheckedChange]. */
@Composable
fun SetCheck(label: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) =
    SetCheck(label, checked, enabled, modifier, onCheckedChange)

/** Segmented control in the soft style. */
@Composable
fun <T> SetSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // Arguments are passed positionally with the Soft style and a fixed true flag.
    DSegmented(options, selected, onSelect, modifier, DSegStyle.Soft, true)
}

/** A centred icon and message used when there is nothing to show. */
@Composable
fun SetEmpty(message: String, icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Outlined.Storefront) {
    // The column fills the space it is given and centres the icon, gap and message.
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, Modifier.size(40.dp), tint = NQ.Faint)
        Spacer(Modifier.height(10.dp))
        Text(message, style = inter(14.sp, color = NQ.Gray), textAlign = TextAlign.Center)
    }
}

/** Empty state shown when there's no current branch. */
@Composable
fun SetNoBranch() = SetEmpty(wt("branch_not_found"))

package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.inter
import org.jetbrains.skia.Image as SkiaImage

/**
 * Keyed by stamp style. A null entry records a missing or unreadable icon, so getOrPut does not
 * load it again.
 */
internal val stampIcons = mutableMapOf<String, ImageBitmap?>()

@Composable
fun WalletPreview(
    google: Boolean,
    color: String,
    logo: PreparedLogo?,
    layout: String,
    right: String,
    title: String,
    types: List<String>,
    pct: Int,
    stampCount: Int,
    bonusReward: String,
    stampReward: String,
    cbPct: String = "5",
    stampStyle: String = "text",
    stampColor: String = "",
    shownLogo: PreparedLogo? = logo,
    logoWhite: Boolean = false,
) {
    val bg = Mkt.color(color)
    val fg = passText(bg)
    // The layout is resolved against the raw logo, not shownLogo, so a different shown image does
    // not change the layout.
    val lay = resolveLogoLayout(layout, logo)
    val shown = shownLogo ?: logo
    val style = resolveStampStyle(stampStyle, logo)
    // The stamp strip only shows for a stamp programme, a non-text style and 2 to 18 stamps; any
    // other count falls back to plain fields.
    val stampsOn = "stamp" in types && style != "text" && stampCount in 2..18
    val stampTint = if (stampColor.isNotEmpty()) Mkt.color(stampColor, fg) else fg

    // One builder for the stamp strip in both layouts
    val stamps = @Composable { modifier: Modifier ->
        StampGrid(2.coerceAtMost(stampCount), stampCount, style, stampTint, logo, modifier)
    }

    // Programme rows in mount order: main field plus an optional secondary
    val progs = types.map { t ->
        when (t) {
            "bonus" -> "Your Points" to "120" to ("Redeem" to bonusReward)
            "cashback" -> "Cashback" to "12.40 ₼" to ("Earn" to "$cbPct% back")
            "discount" -> "Discount" to "$pct% OFF" to null
            else -> "Stamps" to "2 / $stampCount" to ("Reward" to stampReward)
        }
    }

    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 300.dp)
            .shadow(10.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
    ) {
        if (google) {
            // Top bar first - identity, then one quiet rule, then the programmes below
            Row(
                Modifier.heightIn(min = 34.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only a centred layout gives the logo the whole bar. The other layouts draw it as
                // a circular badge next to the title.
                val wide = shown != null && lay == "center"
                if (shown != null && wide) {
                    // Centred logo takes the whole bar, no title
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // The width follows the logo's ratio at a height of 40 but never passes
                        // the bar's width: ratio 3 gives 120 unless the bar is narrower.
                        val w = minOf(maxWidth.value, 40f * shown.ratio)
                        Image(shown.bitmap, null, Modifier.size(width = w.dp, height = 40.dp), contentScale = ContentScale.Fit)
                    }
                } else {
                    if (shown != null) {
                        Box(
                            Modifier.size(40.dp).clip(CircleShape)
                                .background(if (logoWhite) bg else Color.White).padding(5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(shown.bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    Text(
                        title.ifEmpty { "Your Brand" }, Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = inter(16.sp, FontWeight.SemiBold, fg),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x597F7F7F)))

            // Programmes as rows - what each guest holds, at a glance
            val main = progs.map { it.first }
            // First two programmes side by side, the third and fourth below
            main.take(2).let { pair ->
                if (pair.isNotEmpty()) Row(
                    Modifier.padding(top = 16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { (l, v) -> PassField(l, v, fg, google = true, modifier = Modifier.weight(1f), valueSize = 22.sp, light = true) }
                }
            }
            // Third and fourth programmes get their own rows at a smaller size.
            main.getOrNull(2)?.let { (l, v) -> PassField(l, v, fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp)) }
            main.getOrNull(3)?.let { (l, v) -> PassField(l, v, fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp)) }
            // Sample holder name field
            if (right == "name") PassField("Name", "Leyla", fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
        } else {
            // A copy, so removing the header programme leaves progs untouched.
            val pre = progs.toMutableList()
            // A strip band shows for stamps or for a centred logo
            val strip = stampsOn || (lay == "center" && logo != null)
            // Field segments for the grid below the header
            val segs = mutableListOf<List<Pair<String, String>>>()
            var hero: Pair<String, String>? = null
            // With no programmes, "main" leaves the header field empty.
            if (right == "main" && pre.isNotEmpty()) {
                // The main programme leaves pre so it is not repeated below; only its secondary
                // field goes into the grid.
                val m = pre.removeAt(0)
                hero = m.first
                segs.add(listOfNotNull(m.second))
            } else if (right == "name") {
                hero = "Name" to "Leyla"
            }
            // Top bar: logo, title, and the header field on the right
            Row(
                Modifier.heightIn(min = 34.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (shown != null && (lay == "left" || stampsOn)) {
                    // Width follows the ratio at height 46, capped at 146: ratio 2 gives 92, ratio
                    // 5 gives 146.
                    val w = minOf(146f, 46f * shown.ratio)
                    Image(
                        shown.bitmap, null, Modifier.size(width = w.dp, height = 46.dp),
                        alignment = Alignment.CenterStart, contentScale = ContentScale.Fit,
                    )
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Blank title leaves the seat empty
                    if (title.isNotEmpty())
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = inter(16.sp, FontWeight.SemiBold, fg))
                }
                hero?.let { (l, v) -> PassField(l, v, fg, google = false, modifier = Modifier.widthIn(max = 150.dp), valueSize = 17.sp, end = true) }
            }
            if (strip) {
                // Strip band holding either the stamps or the centred logo
                BoxWithConstraints(
                    Modifier.padding(top = 12.dp, bottom = 4.dp).fillMaxWidth().height(104.dp).padding(start = 8.dp, end = 8.dp, top = 10.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    if (stampsOn) stamps(Modifier.fillMaxSize()) else {
                        // Height capped at 84 and bounded by the available width
                        val h = minOf(84f, maxWidth.value / shown!!.ratio)
                        Image(shown.bitmap, null, Modifier.size(width = (h * shown.ratio).dp, height = h.dp), contentScale = ContentScale.Fit)
                    }
                }
                // With a strip, every remaining programme goes into the grid as label-value pairs,
                // with no big value row.
                segs += pre.map { listOfNotNull(it.first, it.second) }
            } else {
                // The first programme becomes the big value; its secondary joins the grid
                pre.firstOrNull()?.let { (big, secondary) ->
                    PassField(big.first, big.second, fg, google = false, valueSize = 32.sp, modifier = Modifier.padding(top = 18.dp, bottom = 14.dp), light = true)
                    // A discount programme has no secondary, so this adds an empty segment that
                    // the later filter drops.
                    segs.add(listOfNotNull(secondary))
                }
                segs += pre.drop(1).map { listOfNotNull(it.first, it.second) }
            }
            // Two-column field grid: the first segment, then the rest packed into up to four fields
            var two = segs.filter { it.isNotEmpty() }
            // With three or more non-empty segments, the first stays whole and the rest are
            // flattened and cut to four fields, so a fifth field is dropped. Two segments or fewer
            // pass through unchanged.
            if (two.size > 2) two = listOf(two[0], two.drop(1).flatten().take(4))
            Column(
                Modifier.padding(top = if (strip) 6.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                two.forEach { pair ->
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        pair.chunked(2).forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each field takes equal weight, so an odd last field spans the
                                // full row width.
                                row.forEach { (l, v) -> PassField(l, v, fg, google = false, valueSize = 15.sp, modifier = Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
        // Pushes the code block to the bottom when the 300 minimum height leaves space.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PassQr()
            // Sample pass id under the code
            Text(
                "A1B2C3D4E5F6",
                style = inter(10.sp, color = fg.copy(alpha = .75f)).copy(letterSpacing = .5.sp),
            )
        }
        // Google: the stamp strip sits at the bottom of the pass
        if (google && stampsOn) stamps(Modifier.padding(top = 14.dp).fillMaxWidth().height(96.dp))
    }
}

// Unknown styles fall back to text; the logo style needs a logo with a ratio between 0.5 and 2, else cups
fun resolveStampStyle(style: String, logo: PreparedLogo?): String =
    if (style !in MktPanelInfo.STAMP_STYLES) "text"
    else if (style == "logo" && (logo == null || logo.ratio < 0.5f || logo.ratio > 2f)) "cup"
    else style

// Bundled stamp icon, cached per style; null when missing or unreadable
fun stampIcon(style: String): ImageBitmap? = stampIcons.getOrPut(style) {
    // A missing resource gives null from the safe call, and a decode failure is caught, so both
    // cache null and the lookup is not retried for that style.
    runCatching {
        PreparedLogo::class.java.getResourceAsStream("/loyalty-stamps/$style.png")
            ?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }.getOrNull()
}

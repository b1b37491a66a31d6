package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

@Composable
@Suppress("FunctionName")
private fun ShareBox(c: Gift, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(NQ.teal50)
            .border(1.dp, NQ.teal100, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(20.dp), tint = NQ.tealDark)
        Text(
            "${c.code} · ${Mkt.money(c.nominal)}",
            Modifier.weight(1f),
            style = inter(14.sp, FontWeight.Bold, NQ.black),
        )
        DButton(
            wt("gc_open"),
            Icons.AutoMirrored.Outlined.OpenInNew,
        ) { Mkt.open(c.url) }
        DButton(
            wt("gc_copy"),
            Icons.Outlined.ContentCopy,
            onClick = { Mkt.copy(c.url) },
        )
        DButton(
            "WhatsApp",
            Icons.AutoMirrored.Outlined.Chat,
        ) { giftWhatsapp(c) }
        // Printing opens the gift URL in the browser, the same action as the open button.
        DButton(
            wt("gc_print"),
            Icons.Outlined.Print,
            onClick = { Mkt.open(c.url) },
        )
        DIconButton(
            Icons.Outlined.Close,
            tr("cancel"),
            onClick = onClose,
        )
    }
}

// MARK: - Shared primitives

@Composable
@Suppress("FunctionName")
private fun SeedChip(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(NQ.teal100, CircleShape)
            .border(1.dp, NQ.teal200, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        style = inter(11.sp, FontWeight.SemiBold, NQ.tealDark),
    )
}

@Composable
@Suppress("FunctionName")
private fun SectionLabel(t: String) {
    Text(
        t,
        style = inter(10.5.sp, FontWeight.Bold, NQ.ink3),
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
@Suppress("FunctionName")
private fun MiniField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .background(NQ.white, RoundedCornerShape(9.dp))
            .border(1.dp, NQ.barBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        textStyle = inter(12.5.sp, FontWeight.Medium, NQ.ink),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the field's text only while the value is empty.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = inter(12.5.sp, FontWeight.Medium, NQ.ink4),
                    )
                }
                inner()
            }
        },
    )
}

@Composable
@Suppress("FunctionName")
private fun InfoBox(t: String) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(NQ.bgSoft, RoundedCornerShape(10.dp))
            .border(1.dp, NQ.barBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Icon(
            Icons.Outlined.Info,
            null,
            Modifier.size(12.dp).padding(top = 2.dp),
            tint = NQ.ink3,
        )
        Text(
            t,
            style = inter(11.sp, FontWeight.Medium, NQ.ink2, lineHeight = 16.sp),
        )
    }
}

/** Köməkçilər: formatlama, pano və xarici keçidlər. */
internal object Mkt {
    fun money(v: Double): String {
        val (amt, cur) = if (AZ.symbol() == "₽") AZ.mSym(v, "₽") to "₽"
        else AZ.mBase(v) to "₼"
        // Whole amounts print without decimals, e.g. 50.0 → "50 ₼", 12.5 → "12.50 ₼". The 1e15
        // bound keeps toLong() within exact double range.
        return if (amt == floor(amt) && abs(amt) < 1e15) "${amt.toLong()} $cur" else "%.2f $cur".format(amt)
    }

    /**
     * Zero and null both show a dash; otherwise signed with one decimal and a comma separator,
     * e.g. 3.25 → "+3,3%" in a dot-decimal locale.
     */
    fun pct(v: Double?): String = if (v == null || v == 0.0) "—"
    else "%+.1f%%".format(v).replace(".", ",")

    fun callTime(at: String): String? {
        // Returns null for any value too short to hold "yyyy-MM-ddTHH:mm" (16 chars) or not
        // starting with "20", so the substring calls below never go out of range.
        if (at.isBlank() || !at.startsWith("20") || at.length < 16) return null
        return "${at.substring(5, 7)}.${at.substring(8, 10)} ${at.substring(11, 16)}"
    }

    fun since(date: String?): Int {
        if (date.isNullOrBlank()) return 0
        // A value not starting with "20" gets "20" prepended to its first 10 chars, so a
        // two-digit-year form like "24-05-01" becomes "2024-05-01"; only the first 10 chars of the
        // result are parsed.
        val iso = if (date.startsWith("20")) date else "20${date.take(10)}"
        // Any parse failure yields 0 minutes instead of throwing, so a malformed date reads as
        // "just now" and is never stale.
        val minutes = runCatching {
            val target = LocalDate.parse(iso.take(10)).atStartOfDay(ZoneId.systemDefault())
            java.time.Duration.between(target, ZonedDateTime.now()).toMinutes()
        }.getOrDefault(0L)
        // Clamps future dates to 0. toInt() truncates, but minute counts stay far below
        // Int.MAX_VALUE for any real date.
        return max(0, minutes.toInt())
    }

    /** ≥6 saat keçibsə true. */
    fun stale(date: String?): Boolean = date != null && since(date) >= 360

    fun shortTime(at: String): String = when {
        at.isBlank() -> ""
        // Unlike callTime, this branch has no length check, so a "20…" value shorter than 16 chars
        // throws StringIndexOutOfBoundsException.
        at.startsWith("20") -> "${at.substring(5, 7)}.${at.substring(8, 10)} ${at.substring(11, 16)}"
        else -> at.replace("T", " ").take(16)
    }

    fun fmtRange(d: LocalDate): String =
        "${d.year}-${"%02d".format(d.monthValue)}-${"%02d".format(d.dayOfMonth)}"

    // MARK: - Clipboard + harici AÇ + WhatsApp

    fun copy(text: String) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    fun open(url: String) {
        // Failures from browsing or a malformed URI are swallowed; on platforms without Desktop
        // support nothing happens.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) }
    }

    /** WhatsApp açılır (wa.me deep link; AZ nömrə → 994…) + mesajı pano. */
    fun whatsapp(phone: String, text: String) {
        val d = digits(phone)
        // A 9-digit number is treated as a local Azerbaijani number and gets the 994 country code,
        // e.g. "50 123 45 67" → "994501234567"; other lengths pass through as digits only.
        val num = if (d.length == 9) "994$d" else d
        // The text is copied before opening so the message is still on the clipboard if the link
        // opens without prefilling it.
        copy(text)
        // The text is URL-encoded as UTF-8 so spaces and non-ASCII letters survive in the query
        // parameter.
        open("https://wa.me/$num?text=${java.net.URLEncoder.encode(text, Charsets.UTF_8)}")
    }

    private fun digits(s: String) = s.filter { it in '0'..'9' }
}

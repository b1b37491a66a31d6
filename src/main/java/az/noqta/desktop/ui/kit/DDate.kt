/*
 * Keeps date handling in the Asia/Baku zone. It parses server strings in yyyy-MM-dd or yyyy-MM-dd
 * HH:mm:ss form and converts UTC strings or Unix seconds to Baku local time. It also formats
 * values for display, using an em dash for missing data.
 */
package az.noqta.desktop.ui.kit

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object DDate {
    val BAKU: ZoneId = ZoneId.of("Asia/Baku")
    private val ymdF = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val sqlF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val showD = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val showDT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val showT = DateTimeFormatter.ofPattern("HH:mm")

    fun today(): LocalDate = LocalDate.now(BAKU)
    fun ymd(d: LocalDate): String = d.format(ymdF)

    /** "YYYY-MM-DD..." → [LocalDate]. */
    fun parseYmd(s: String?): LocalDate? = runCatching { LocalDate.parse(s!!.take(10), ymdF) }.getOrNull()
    /**
     * Only the first 19 characters are read, so fractional seconds or a zone suffix are ignored.
     * Null or malformed input yields null through runCatching.
     */
    fun parse(s: String?): LocalDateTime? = runCatching { LocalDateTime.parse(s!!.take(19), sqlF) }.getOrNull()
    /** Server UTC stringi → Baki yerli vaxtı. */
    fun parseUtc(s: String?): LocalDateTime? =
        parse(s)?.atZone(ZoneOffset.UTC)?.withZoneSameInstant(BAKU)?.toLocalDateTime()
    fun fromUnix(sec: Long): LocalDateTime =
        Instant.ofEpochSecond(sec).atZone(BAKU).toLocalDateTime()
    /** dd.MM.yyyy [ HH:mm ]; null → em dash. */
    fun show(d: LocalDate?): String = d?.format(showD) ?: "—"
    fun show(d: LocalDateTime?, time: Boolean = true): String =
        d?.format(if (time) showDT else showD) ?: "—"
    fun time(d: LocalDateTime?): String = d?.format(showT) ?: "—"
    /** Ham stringdən göstəriş (utc → Baki). */
    fun show(s: String?, time: Boolean = false, utc: Boolean = false): String {
        if (s.isNullOrBlank()) return "—"
        (if (utc) parseUtc(s) else parse(s))?.let { return show(it, time) }
        parseYmd(s)?.let { return show(it) }
        return s
    }
}

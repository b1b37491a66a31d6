package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val phoneShape = RoundedCornerShape(8.dp)

/** Hint shown in the empty phone field. */
const val AZ_PHONE_PLACEHOLDER = "+994 (XX) XXX-XX-XX"

/**
 * Extracts the 9-digit local number from [raw], dropping a leading "994"
 * country code or "0" prefix when the input is longer than 9 digits.
 */
fun azPhoneDigits(raw: String): String {
    var d = raw.filter(Char::isDigit)
    // The length check lets a local number that merely begins with 994 or 0 keep those digits.
    // "+994 50 123 45 67" loses the code, but "994123456" stays intact.
    if (d.length > 9 && d.startsWith("994")) d = d.drop(3)
    if (d.length > 9 && d.startsWith("0")) d = d.drop(1)
    // Anything beyond nine digits is dropped, so pasted overlong input is truncated rather than
    // rejected.
    return d.take(9)
}

/** Formats [d] → ("+994 …", positions) where positions[i] is the mask index of user
 *  digit i — used to map the user caret to the mask caret. */
private fun azPhoneLayout(d: String): Pair<String, IntArray> {
    val sb = StringBuilder("+994")
    val pos = IntArray(d.length)
    if (d.isNotEmpty()) sb.append(" (")
    for ((i, c) in d.withIndex()) {
        when (i) {
            2 -> sb.append(") ")
            5, 7 -> sb.append('-')
        }
        // Each position is recorded after any separator is appended, so it points at the digit
        // itself and never at the punctuation before it.
        pos[i] = sb.length
        sb.append(c)
    }
    // With exactly two digits the area-code bracket is closed right away, e.g. "50" gives "+994
    // (50)".
    if (d.length == 2) sb.append(')')
    return sb.toString() to pos
}

fun azPhoneFormat(d: String): String = azPhoneLayout(d).first

private val azPhoneMask = VisualTransformation { text ->
    val d = text.text
    // An empty value maps to an empty string instead of the bare "+994", so the placeholder can
    // show and the identity mapping stays exact.
    if (d.isEmpty()) {
        TransformedText(AnnotatedString(""), OffsetMapping.Identity)
    } else {
        val (shown, pos) = azPhoneLayout(d)
        TransformedText(
            AnnotatedString(shown),
            PhoneAzPhoneMaskClosure1x1(d, shown, pos),
        )
    }
}

/** Single-line phone field holding only the 9 digits; shows "+994 (XX) XXX-XX-XX"
 *  live. [onEnter] (optional) fires on Enter. */
@Composable
fun DPhoneField(
    label: String,
    digits: String,
    onDigits: (String) -> Unit,
    modifier: Modifier = Modifier,
    leading: ImageVector? = null,
    onEnter: (() -> Unit)? = null,
) {
    // Carry the caret alongside the digits so editing never jumps it to the
    // end. Resync when the field is set from the outside, placing the caret
    // at the end.
    var tfv by remember { mutableStateOf(TextFieldValue(digits, TextRange(digits.length))) }
    // Outside changes win over local state; the caret then jumps to the end.
    if (tfv.text != digits) tfv = TextFieldValue(digits, TextRange(digits.length))

    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        if (label.isNotEmpty()) {
            Text(label, style = inter(12.sp, FontWeight.Medium, NQ.gray))
        }
        val textStyle = inter(13.sp, color = NQ.black).copy(fontFeatureSettings = "tnum")
        BasicTextField(
            value = tfv,
            onValueChange = { nv ->
                // Caret position counted in the digits the user has typed so far.
                val digs = azPhoneDigits(nv.text)
                val typedDigits = azPhoneDigits(nv.text.take(nv.selection.end)).length
                val caret = typedDigits.coerceAtMost(digs.length)
                tfv = if (digs == nv.text) nv else TextFieldValue(digs, TextRange(caret))
                if (digs != digits) onDigits(digs)
            },
            modifier = Modifier.fillMaxWidth().height(H).trackTextFocus().onPreviewKeyEvent { e ->
                if (onEnter != null && e.type == KeyEventType.KeyDown &&
                    (e.key == Key.Enter || e.key == Key.NumPadEnter)
                ) {
                    // The Enter key is consumed only when a handler exists; otherwise it falls
                    // through to the field.
                    onEnter(); true
                } else false
            },
            textStyle = textStyle,
            singleLine = true,
            visualTransformation = azPhoneMask,
            cursorBrush = SolidColor(NQ.tealDark),
            decorationBox = { inner ->
                Row(
                    Modifier.fillMaxWidth().height(H).clip(phoneShape).background(NQ.white)
                        .border(1.dp, NQ.border, phoneShape).padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (leading != null) {
                        Icon(leading, null, Modifier.size(15.dp), tint = NQ.faint)
                        Spacer(Modifier.width(6.dp))
                    }
                    Box(Modifier.weight(1f)) {
                        // The placeholder is drawn beneath the inner field in the same box,
                        // visible only while no digit has been entered.
                        if (tfv.text.isEmpty()) {
                            Text(
                                AZ_PHONE_PLACEHOLDER,
                                maxLines = 1,
                                style = inter(13.sp, color = NQ.faint),
                            )
                        }
                        inner()
                    }
                }
            },
        )
    }
}

/** [DPhoneField] as the sign-in screen calls it: the digits to [onDigitsChange], Enter to [imeSend]. */
@Composable
fun DPhoneField(label: String, digits: String, onDigitsChange: (String) -> Unit, modifier: Modifier = Modifier,
                imeSend: (() -> Unit)? = null) = DPhoneField(label, digits, onDigitsChange, modifier, onEnter = imeSend)

/** [DPhoneField] as the terminal pairing calls it, Enter to [onSubmit]. */
@Composable
fun DPhoneField(label: String, digits: String, onDigits: (String) -> Unit, onSubmit: () -> Unit, modifier: Modifier = Modifier) =
    DPhoneField(label, digits, onDigits, modifier, onEnter = onSubmit)

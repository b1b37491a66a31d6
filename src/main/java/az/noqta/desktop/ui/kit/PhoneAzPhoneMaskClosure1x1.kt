package az.noqta.desktop.ui.kit

import androidx.compose.ui.text.input.OffsetMapping

/**
 * Offset mapping between the raw phone value [d] and its displayed form [shown];
 * [pos] holds, for each raw character, its index in [shown].
 */
class PhoneAzPhoneMaskClosure1x1 internal constructor(
    private val d: String,
    private val shown: String,
    private val pos: IntArray,
) : OffsetMapping {

    // Past the end of the raw value the cursor goes to the end of the displayed text.
    override fun originalToTransformed(offset: Int): Int =
        if (offset >= d.length) shown.length else pos[offset]

    // Number of raw characters displayed before the given displayed offset.
    override fun transformedToOriginal(offset: Int): Int {
        // Counts raw characters placed before the offset. With pos = [1, 2, 5], displayed offset 3
        // maps to 2, and offset 0 maps to 0.
        val bfr = pos.count { it < offset }
        return bfr
    }
}

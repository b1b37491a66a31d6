/*
 * Works out the customer display's padding, font sizes and QR side from the scale factor `big`, so
 * the QR fits beside and above the text block.
 */
package az.noqta.desktop.staff.ui.display

import kotlin.math.max
import kotlin.math.min

/** Ölçü hesabı. */
object CdLayout {
    fun pad(big: Float) = 36f * big

    fun scanSp(big: Float) = max(26f * big, 20f)
    fun amountSp(big: Float) = max(48f * big, 40f)

    fun textBlock(big: Float) =
        14f * big + scanSp(big) * 2.6f + amountSp(big) * 1.3f

    /** QR kvadratının tərəfi. */
    fun qrSide(w: Float, h: Float, big: Float): Float {
        val p = pad(big)
        val want = max(0.4f * h, max(320f, min(620f * big, 0.4f * w) - 2 * p))
        val roomH = h - p - textBlock(big)
        val roomW = 0.55f * w - 2 * p
        // For example, w=1920, h=1080 and big=1 give want 548, roomH 900 and roomW 984, so the
        // side is 548; it never goes below 120.
        return min(want, min(roomH, roomW)).coerceAtLeast(120f)
    }
}

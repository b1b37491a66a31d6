package az.noqta.desktop.staff

import androidx.compose.ui.graphics.Color

/** Staff console colour constants. */
internal object SCx {
    /**
     * Fully opaque amber: the 0xFF alpha byte comes first in the ARGB literal.
     */
    val amber = Color(0xFFF59E0B)
}

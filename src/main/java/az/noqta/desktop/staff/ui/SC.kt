package az.noqta.desktop.staff.ui

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.ui.kit.NQ

/**
 * Staff ekranlarında istifadə olunan sifariş statusu və vurğu rəngləri.
 */
object SC {
    val StatusNew = Color(0xFF3B82F6)
    val StatusPreparing = Color(0xFFF59E0B)
    val StatusDone = Color(0xFF10B981)
    val StatusRush = Color(0xFFEA580C)
    val Purple = Color(0xFF7C3AED)

    /**
     * Same value as StatusPreparing but kept as its own name, so either can change alone.
     */
    val AmberLine = Color(0xFFF59E0B)
    val BlueLine = Color(0xFF60A5FA)

    // Mavi/yaşıl yazı rəngləri — tünd temada açıq ton, açıq temada tünd ton.
    val BlueInk: Color get() = if (NQ.dark) Color(0xFF93C5FD) else Color(0xFF1D4ED8)
    val GreenInk: Color get() = if (NQ.dark) Color(0xFF6EE7B7) else Color(0xFF047857)
}

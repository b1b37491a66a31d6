package az.noqta.desktop.ui.kit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The palette [NQ] under the name some screens read it by. */
typealias AppColors = NQ

/** The purple the screens draw custom roles and tiles in. */
val PurpleDeep = Color(0xFF7C3AED)

/** Soft purple background under [PurpleDeep]; a muted dark tint in the dark theme. */
val PurpleSoft: Color get() = if (NQ.dark) Color(0xFF2A2140) else Color(0xFFF3EEFF)

/** The rounded rectangle of small tiles and icon boxes, as buttons and fields round their corners. */
val OffRect: Shape = RoundedCornerShape(8.dp)

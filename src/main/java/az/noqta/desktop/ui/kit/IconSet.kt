package az.noqta.desktop.ui.kit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

/**
 * [I] — the kit's icon set by number, for screens that hand an icon around as an id
 * ([painterResource] turns the id into a painter).
 */
object I {
    private val icons = mutableListOf<ImageVector>()
    private fun add(v: ImageVector): Int { icons += v; return icons.size - 1 }

    val Sparkle: Int = add(Icons.Outlined.AutoAwesome)

    /** The vector of icon [id]; an unknown id throws. */
    fun vector(id: Int): ImageVector = icons.getOrNull(id) ?: throw IllegalArgumentException("No icon $id")
}

/** A painter for icon [id] of [I]. */
@Composable
fun painterResource(id: Int): Painter = rememberVectorPainter(I.vector(id))

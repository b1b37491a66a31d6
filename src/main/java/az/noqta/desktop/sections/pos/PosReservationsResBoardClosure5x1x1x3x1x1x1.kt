package az.noqta.desktop.sections.pos

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/** Scrolls the board so that row position [y] sits 200px below the top. */
internal class PosReservationsResBoardClosure5x1x1x3x1x1x1(
    private val scroll: ScrollState,
    private val y: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Rows above 200px clamp to 0, so y = 150 scrolls to the top and y = 500 scrolls to 300.
        scroll.animateScrollTo((y - 200).coerceAtLeast(0))
    }
}

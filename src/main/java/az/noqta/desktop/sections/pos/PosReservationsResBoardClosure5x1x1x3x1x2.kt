package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the flash highlight after 1.6s if it still points at this id. */
internal class PosReservationsResBoardClosure5x1x1x3x1x2(
    private val id: Int,
    private val flash: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(1600)
        // A newer flash set during the delay holds a different id and is left alone.
        if (flash.value == id) flash.value = null
    }
}

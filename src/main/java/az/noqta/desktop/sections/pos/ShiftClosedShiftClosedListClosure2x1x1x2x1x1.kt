/*
 * Wraps the list's refresh as a suspend lambda object that scope.launch can take, carrying the
 * load function and the three state holders.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Siyahını yenidən yükləyir. */
internal class ShiftClosedShiftClosedListClosure2x1x1x2x1x1(
    private val load: suspend () -> Pair<ShiftClosed?, String?>,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<ShiftClosed?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launching scope is not used; the call just forwards to shiftClosedListReload with the
     * captured holders.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        shiftClosedListReload(load, busy, data, error)
    }
}

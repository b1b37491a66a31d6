package az.noqta.desktop.ui.kit

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Skan edilmiş kart kodları üçün ümumi axın. */
object ScanBus {
    /**
     * tryEmit drops codes once four are buffered and unread by slow collectors.
     */
    private val _cards = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val cards: SharedFlow<String> = _cards
    fun card(code: String) { _cards.tryEmit(code) }
}

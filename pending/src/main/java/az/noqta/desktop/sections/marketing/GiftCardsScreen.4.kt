package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the void confirmation, then voids the card in the background.
private fun onVoidConfirmed(
    scope: CoroutineScope,
    voiding: MutableState<Gift?>,
    c: Gift,
    reload: () -> Unit
) {
    // Clearing the state first dismisses the confirmation before the void runs, so the dialog
    // cannot be confirmed twice for the same card.
    voiding.value = null
    scope.launch(block = GiftCardsScreenGiftCardsScreenClosure7x2x1x1(c, reload))
}

private fun onGiftIssued(reload: () -> Unit, justIssued: MutableState<Gift?>, c: Gift) {
    // Keeping the issued card lets the screen show it after the sheet closes; reload then
    // refreshes the list.
    justIssued.value = c
    Toast.show(wt("gc_issued"))
    reload()
}

// Marks the sheet busy, clears the last error and issues the card in the background.
private fun onIssueClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    branchId: Int,
    onIssued: (Gift) -> Unit,
    onClose: () -> Unit,
    nominal: MutableState<String>,
    method: MutableState<String>,
    expires: MutableState<LocalDate?>,
    recipient: MutableState<String>,
    message: MutableState<String>,
    buyer: MutableState<String>,
    phone: MutableState<String>,
) {
    // Setting busy before launching, and clearing any stale error, means a second click sees the
    // sheet busy while the issue request is still running.
    busy.value = true
    error.value = null
    scope.launch(
        block = GiftCardsScreenIssueSheetClosure1x1x1(
            branchId,
            onIssued,
            onClose,
            nominal,
            method,
            expires,
            recipient,
            message,
            buyer,
            phone,
            busy,
            error,
        )
    )
}

package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Collects entered card codes and reads each one unless a read is already running. */
internal class PayCardCodeCollector(
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val ops: PayCardOps,
    private val onGuest: (String) -> Unit,
    private val onChanged: suspend () -> Unit,
    private val errorState: MutableState<String>,
    private val stateState: MutableState<PayCardState>,
    private val lastCodeState: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The input is cleared before the busy check, so a code arriving mid-read is dropped, not
        // queued.
        codeState.value = ""
        if (!busyState.value) {
            busyState.value = true
            // The code is trimmed before reading, so surrounding whitespace never reaches the
            // read.
            read(
                ops, onGuest,
                onChanged,
                errorState,
                stateState,
                lastCodeState,
                value.trim(), true,
            )
            // Runs only if read returns normally; an exception leaves busy set and blocks later
            // codes.
            busyState.value = false
        }
    }
}

/**
 * Reads the card [code]: a known card becomes [stateState] and, when [attach] is set (a scanned
 * card), is bound to the order; an unknown one leaves its message in [errorState].
 */
internal suspend fun read(
    ops: PayCardOps, onGuest: (String) -> Unit, onChanged: suspend () -> Unit, errorState: MutableState<String>,
    stateState: MutableState<PayCardState>, lastCodeState: MutableState<String>, code: String, attach: Boolean,
) {
    if (code.isEmpty()) return
    errorState.value = ""
    val (st, err) = ops.lookup(code)
    if (st == null) { errorState.value = err.orEmpty(); return }
    stateState.value = st
    lastCodeState.value = code
    if (attach) ops.attach(st.serial)
    onGuest(st.name)
    onChanged()
}

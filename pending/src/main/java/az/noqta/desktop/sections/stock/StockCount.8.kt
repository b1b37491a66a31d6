package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file holds part of the stock count screen: the save-then-leave flow, the done and
// approval actions, the disposal hook, and the cell and row builders of the count grid.
// The members it calls but does not define here are:
//   fun CountDocIsDirty(dirty: MutableState<Boolean>): Boolean
//   fun CountDocSetApproval(approval: MutableState<SApproval>, value: SApproval)
//   fun CountDocTick(tick: MutableState<Int>): Int
//   fun CountDocSetTick(tick: MutableState<Int>, value: Int)
//   suspend fun CountDocSave(autosave: MutableState<Job?>, saving: MutableState<Boolean>, facts: SnapshotStateMap<Int, String>, dirty: MutableState<Boolean>, count: ScCount)

/** Flush any unsaved facts, then leave the count document. */
private fun CountDocFlushThenBack(
    c: ScCount?,
    onBack: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    dirty: MutableState<Boolean>,
    autosave: MutableState<Job?>,
    saving: MutableState<Boolean>,
    facts: SnapshotStateMap<Int, String>,
) {
    // Only a draft with unsaved changes is saved before leaving; any other state leaves at once,
    // so a finished count is never written back.
    if (c != null && c.status == "draft" && CountDocIsDirty(dirty)) {
        scope.launch {
            CountDocSave(autosave, saving, facts, dirty, c)
            // onBack runs only after the save returns, inside the coroutine; if CountDocSave
            // throws, the screen is not left.
            onBack()
        }
    } else onBack()
}

/** Finalize the count; when the server asks for approval, retry with the entered PIN. */
private fun CountDocDone(
    scope: kotlinx.coroutines.CoroutineScope,
    tick: MutableState<Int>,
    approval: MutableState<SApproval?>,
    cc: ScCount,
    pin: String?,
) {
    scope.launch {
        // The first call sends a null PIN; the server may then answer with need_approval instead
        // of finishing.
        val r = Api.post("panel/count-done", mapOf("id" to cc.id, "approve_pin" to pin))
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("sc_done"))
                // Raising tick by one changes state that readers of tick observe, so views built
                // on it recompose after the count is finalized.
                CountDocSetTick(tick, CountDocTick(tick) + 1)
            }
            is ApiResult.Err -> {
                if (r.code == "need_approval") {
                    // The approval prompt keeps a callback that reruns this same request with the
                    // entered PIN, so a wrong PIN can raise the prompt again.
                    CountDocSetApproval(approval, SApproval(r.message) { p ->
                        CountDocDone(scope, tick, approval, cc, p)
                    })
                } else Toast.show(r.message)
            }
        }
    }
}

/**
 * On disposal the autosave job state is handed to the dispose closure.
 */
private fun DisposableEffectScope.CountDocOnDispose(autosave: MutableState<Job?>): DisposableEffectResult =
    StockCountCountDocLambdaLambdaInlinedOnDisposeClosure82x81x1(autosave)

@Composable
private fun RowScope.CountGridCell(w: Dp?, c: @Composable () -> Unit) {
    // A null width makes the cell share the leftover row space through weight 1; otherwise the
    // width is fixed. Both get the same 10 dp side padding.
    Box(
        if (w == null) Modifier.weight(1f).padding(horizontal = 10.dp)
        else Modifier.width(w).padding(horizontal = 10.dp)
    ) { c() }
}

// One keyed row per count line.
private fun LazyListScope.CountGridItems(
    lines: List<ScLine>,
    draft: Boolean,
    facts: Map<Int, String>,
    c: ScCount,
    onFact: (Int, String) -> Unit,
) {
    // Rows are keyed by line id so each row keeps its own state when lines are added or reordered;
    // the lazy list rejects duplicate keys, so ids must be unique.
    val key: (ScLine) -> Any = { it.id }
    items(
        lines.size,
        StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x2(key, lines),
        StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x3(
            StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x1,
            lines,
        ),
        composableLambdaInstance(
            802480018,
            true,
            StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x4(
                lines, draft, facts, c, onFact,
            ),
        ) as @Composable LazyItemScope.(Int) -> Unit,
    )
}

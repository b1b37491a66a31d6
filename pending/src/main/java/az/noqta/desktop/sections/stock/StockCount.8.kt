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


/**
 * On disposal the autosave job state is handed to the dispose closure.
 */
private fun DisposableEffectScope.CountDocOnDispose(autosave: MutableState<Job?>): DisposableEffectResult =
    StockCountCountDocLambdaLambdaInlinedOnDisposeClosure82x81x1(autosave)


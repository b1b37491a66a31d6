package az.noqta.desktop.staff.fiscal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Prefs

/** True when [branchId] is a fiscal-enabled branch that is selective.
 *
 *  Enablement comes from the synchronous [Prefs] gate. The initial
 *  selectivity is read from the [FiscalCoordinator] cache and is then
 *  refreshed through [FiscalCoordinator.isSelective]. */
@Composable
fun rememberFiscalSelective(branchId: Int?): Boolean {
  // Keyed on branchId so switching branches rebuilds the state from the cache, never carrying over
  // the previous branch's value.
  var selective by remember(branchId) {
    mutableStateOf(
      branchId != null
        && Prefs.bool("fiscal_enabled_$branchId", false)
        && FiscalCoordinator.selectiveCached(branchId),
    )
  }
  // Replace the cached guess with the coordinator's current answer.
  LaunchedEffect(branchId) {
    // Runs again whenever branchId changes; a null branch resets to false. The enablement
    // preference is not rechecked here.
    selective = if (branchId != null) FiscalCoordinator.isSelective(branchId) else false
  }
  return selective
}

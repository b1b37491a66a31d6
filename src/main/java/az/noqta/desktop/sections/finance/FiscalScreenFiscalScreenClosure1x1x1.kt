/*
 * Fetches a branch's fiscal status, saved configuration and document log, then reads the results
 * in that fixed order. The status result sets the screen's load state. The configuration result
 * fills the shared form and the configured flag. The document list is replaced only on success.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Concurrently loads the status, the optional configuration row, and recent document log.
 */
internal class FiscalScreenFiscalScreenClosure1x1x1(
  private val bid: Int,
  private val status: MutableState<JsonObject?>,
  private val loadState: MutableState<Loadable<Unit>>,
  private val form: FForm,
  private val configured: MutableState<Boolean>,
  private val docs: MutableState<List<JsonObject>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Every request starts before any await, so the three run in parallel inside the caller's
    // scope.
    val statusJob = scope.async { Api.get("panel/fiscal-status", mapOf("branch_id" to bid)) }
    val configJob = scope.async { Api.get("panel/fiscal-config-get", mapOf("branch_id" to bid)) }
    val docsJob = scope.async { Api.get("panel/fiscal-doc-list", mapOf("branch_id" to bid)) }

    // A failed status marks the load as failed only when no status is held yet, so a failing
    // refresh keeps showing the earlier data.
    when (val r = statusJob.await()) {
      is ApiResult.Ok -> {
        status.value = obj(r.result)
        loadState.value = Loadable.Loaded(Unit)
      }

      is ApiResult.Err -> if (status.value == null) loadState.value = Loadable.Failed(r.message)
    }
    // A configuration error is shown as a toast only once a status exists; a non-object result
    // leaves configured and the form unchanged.
    when (val r = configJob.await()) {
      is ApiResult.Ok -> {
        // Only an object result counts as a saved configuration.
        (r.result as? JsonObject)?.let {
          configured.value = true
          form.fill(it)
        }
      }

      is ApiResult.Err -> if (status.value != null) Toast.show(r.message)
    }
    (docsJob.await() as? ApiResult.Ok)?.let { docs.value = objs(it.result) }
  }
}

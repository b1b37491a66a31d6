/*
 * Posts the form as a branch's fiscal configuration and then refreshes the screen's state. After
 * the post returns, saving is cleared. On success the form gets the response through secrets, the
 * coordinator is invalidated for the branch and the status is fetched again. On error the message
 * is only shown as a toast.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

internal class FiscalScreenFiscalScreenClosure3x2x1x1x1x1x1(
  private val bid: Int,
  private val form: FForm,
  private val saving: MutableState<Boolean>,
  private val configured: MutableState<Boolean>,
  private val status: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val r = Api.post(
      "panel/fiscal-config-save",
      mapOf(
        "branch_id" to bid,
        "provider" to form.provider,
        "host" to form.host.trim(),
        "port" to form.port.filter { it.isDigit() }.take(5),
        "path" to form.path.trim(),
        "username" to form.username.trim(),
        "password" to form.password,
        "merchant_id" to form.merchantId.trim(),
        "key" to form.key.trim(),
        "cashier" to form.cashier,
        "department_name" to form.department,
        "default_vat" to "vat18",
        "test" to if (form.test) "1" else "0",
        "enabled" to if (form.enabled) "1" else "0",
        "fiscal_mode" to form.mode,
      ),
    )
    // Cleared before branching, so saving ends on both outcomes.
    saving.value = false
    when (r) {
      is ApiResult.Ok -> {
        configured.value = true
        form.secrets(obj(r.result))
        FiscalCoordinator.invalidate(bid)
        // If the status refetch that follows fails, the old status stays and no message is shown.
        Toast.show(tr("fiscal_saved"))
        (Api.get("panel/fiscal-status", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { status.value = obj(it.result) }
      }

      is ApiResult.Err -> Toast.show(r.message)
    }
  }
}

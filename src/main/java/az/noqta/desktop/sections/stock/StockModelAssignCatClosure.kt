/*
 * Sends an ingredient's category assignment to the panel API and, on success, updates the matching
 * rows in the model's loaded list instead of reloading; errors show as a toast.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class StockModelAssignCatClosure(
  private val row: SStockRow,
  private val catId: Int,
  private val model: StockModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    when (val r = Api.post("panel/stockcat-assign",
      mapOf("ingredient_id" to row.ingredientId, "cat_id" to catId))) {
      is ApiResult.Ok -> {
        // Only a Loaded state is updated; any other state is reassigned unchanged.
        val cur = (model.rows as? Loadable.Loaded)?.value
        if (cur != null) model.rows = Loadable.Loaded(cur.map {
          if (it.ingredientId == row.ingredientId) it.copy(catId = catId) else it
        }) else model.rows = model.rows
      }
      is ApiResult.Err -> Toast.show(r.message)
    }
  }
}

/*
 * Passes the sort, selected card, edit and confirm states and the reload callback unchanged to the
 * row renderer, so the rows read and write the same state objects that the screen holds.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

/** Body: the empty state when there are no suppliers and no search, else
 *  the scrollable supplier rows. */
internal class SuppliersSuppliersScreenClosure3x2(
    private val rows: List<SSupplier>,
    private val search: MutableState<String>,
    private val sort: MutableState<Int>,
    private val asc: MutableState<Boolean>,
    private val card: MutableState<SSupplier?>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val edit: MutableState<Pair<Boolean, SSupplier?>>,
    private val confirm: MutableState<SConfirmReq?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    /**
     * The data argument is not read, so the output depends only on the constructor values.
     */
    @Composable
    override fun invoke(data: JsonElement) {
        // A non-empty search with no matches still takes the scroll branch rather than showing the
        // no-suppliers placeholder.
        if (rows.isEmpty() && search.value.isEmpty()) {
            SEmpty(wt("supplier_none_yet"), Icons.Outlined.Business)
        } else {
            DScroll(Modifier, 0.dp,
                SuppliersSuppliersScreenClosure3x2x1(rows, sort, asc, card, scope, reload, edit, confirm))
        }
    }
}

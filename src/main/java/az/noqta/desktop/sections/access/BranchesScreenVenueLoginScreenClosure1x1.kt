/*
 * Shows one branch's card from a branch list. It picks the branch whose id matches the context's
 * branchId, falling back to the first entry only when the context has no branch. If nothing
 * matches, an empty-state view is shown. Otherwise the branch, the reload callback and the shared
 * form-key state go to the nested composable inside a scrolling card capped at 720dp wide.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DScroll

/**
 * Seçilmiş filialın ekranı: kontekstdəki filial, kontekstdə filial yoxdursa (branchId <= 0) siyahının ilki.
 */
internal class BranchesScreenVenueLoginScreenClosure1x1(
    private val ctx: Ctx,
    private val reload: () -> Unit,
    private val formKeyDelegate: MutableState<Int>,
) : ComposableBridge1(), @Composable (List<AccBranch>) -> Unit {
    @Composable
    override fun invoke(list: List<AccBranch>) {
        // For example, with ids [3, 7], a branchId of 7 picks 7 and 0 picks 3. A branchId of 5
        // gives null, because a positive id never falls back.
        val b = list.firstOrNull { it.id == ctx.branchId } ?: if (ctx.branchId <= 0) list.firstOrNull() else null
        if (b == null) { AccEmpty(wt("branch_not_found"), Icons.Outlined.Storefront); return }
        DScroll {
            DCard(Modifier.widthIn(max = 720.dp).fillMaxWidth(), padding = 20.dp) {
                BranchesScreenVenueLoginScreenClosure1x1x1x1(b, reload, formKeyDelegate)(this)
            }
        }
    }
}

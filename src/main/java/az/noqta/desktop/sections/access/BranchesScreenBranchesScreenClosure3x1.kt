/*
 * Shows the branch list inside a scroll container: a placeholder when there are no branches at
 * all, otherwise a table card with a sortable header and one clickable row per branch. The sort
 * column and direction live in two shared MutableState holders; the header reads them and its
 * callback writes them. Clicking a row opens an edit sheet by setting the sheet state. Each row's
 * cells are drawn by a separate composable that also receives the delete-request state.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DScroll

internal class BranchesScreenBranchesScreenClosure3x1(
    private val all: List<AccBranch>,
    private val rows: List<AccBranch>,
    private val sortKeyState: MutableState<String>,
    private val ascState: MutableState<Boolean>,
    private val sheetState: MutableState<BranchSheet?>,
    private val ctx: Ctx,
    private val askDeleteState: MutableState<AccBranch?>,
) : ComposableBridge1(), @Composable (List<AccBranch>) -> Unit {
    @Composable
    override fun invoke(extra: List<AccBranch>) {
        DScroll {
            // Emptiness is judged by all, but the rows come from rows, so an empty rows list with
            // branches present still shows the header over no rows.
            if (all.isEmpty()) {
                AccEmpty(wt("branch_none_yet"), Icons.Outlined.Storefront)
            } else {
                // Only the first three columns carry a sort key; the trailing column has no label
                // and a fixed 36 dp width, while the others share the remaining width by weight.
                val cols = listOf(
                    AccCol(wt("branch_name_label"), 1.5f, key = "title"),
                    AccCol(wt("branch_address_label"), 1.8f, key = "address"),
                    AccCol(wt("branch_phone_label"), 1.2f, key = "phone"),
                    AccCol(wt("branch_login_access_btn"), 1.6f),
                    AccCol("", width = 36.dp),
                )
                AccTableCard {
                    // Reading both values here makes the card recompose whenever the sort changes.
                    val sortKey = sortKeyState.value
                    val asc = ascState.value
                    // The active column flips its direction; another column starts ascending.
                    val onSort = remember {
                        { k: String ->
                            if (k == sortKeyState.value) {
                                ascState.value = !ascState.value
                            } else {
                                sortKeyState.value = k
                                ascState.value = true
                            }
                        }
                    }
                    AccHeader(cols, sortKey, asc, onSort)
                    for (b in rows) {
                        // Keyed by the branch, so the click lambda is rebuilt only when that row's
                        // branch object changes.
                        val onClick = remember(b) { { sheetState.value = BranchSheet.Edit(b) } }
                        AccRow(
                            onClick = onClick,
                            cells = { BranchesScreenBranchesScreenClosure3x1x1x1x2x2(cols, b, ctx, sheetState, askDeleteState)(this) },
                        )
                    }
                }
            }
        }
    }

}

/*
 * Draws the audit log list as a composable that reads shared MutableState holders. An empty rows
 * list shows a placeholder. Otherwise a six-column table gets a header and one row per entry,
 * followed by a load-more button while more is true. The button passes every filter, paging and
 * result holder to auditLoad with reset = false, so that call can update rows, more and
 * loadingMore. Reading those values here makes the list recompose when they change.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope

internal class AuditScreenAuditScreenClosure3x3(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val rows: MutableState<List<AuditRow>>,
    private val branches: MutableState<Map<String, String>>,
    private val more: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val state: MutableState<Loadable<Boolean>>,
    private val branch: MutableState<String>,
    private val actor: MutableState<String>,
    private val q: MutableState<String>,
    private val useDates: MutableState<Boolean>,
    private val period: MutableState<DPeriod>,
    private val actors: MutableState<List<Pair<String, String>>>,
) : ComposableBridge1(), @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(value: Boolean) {
        DScroll {
            if (rows.value.isEmpty()) {
                AccEmpty(wt("audit_none"), Icons.Outlined.ListAlt)
            } else {
                // Weights 1, 1.4, 1.6, 2.6 and 1.2 split the width in proportion, while the
                // unnamed last column uses shrink = 36.dp instead. One list feeds the header and
                // every row so the cells line up.
                val cols =
                    listOf(
                        AccCol(wt("audit_col_time"), 1f),
                        AccCol(wt("audit_col_who"), 1.4f),
                        AccCol(wt("audit_col_action"), 1.6f),
                        AccCol(wt("audit_col_details"), 2.6f),
                        AccCol(wt("audit_col_device"), 1.2f),
                        AccCol("", shrink = 36.dp),
                    )
                AccTableCard {
                    AccHeader(cols)
                    for (r in rows.value) {
                        AccRow { AuditScreenAuditScreenClosure3x3x1x1x1x1(r, cols, branches)(this) }
                    }
                }
                // Reading more.value and loadingMore.value during composition ties the button's
                // visibility and loading flag to state that auditLoad can change.
                if (more.value) {
                    DButton(
                        wt("audit_more"),
                        loading = loadingMore.value,
                        onClick = {
                            // append the next page
                            auditLoad(scope, page, state, loadingMore, branch, actor, q, useDates, period, branches, actors, rows, more, reset = false)
                        },
                    )
                }
            }
        }
    }
}

/*
 * Renders the body of an orders column: a row of filter controls, an optional error notice, three
 * payment-status totals, the order list or an empty-state card, and a button to load more. All
 * state comes in as shared MutableState fields, so the filter controls only write those values and
 * the other sections only read them. The load-more button starts a coroutine on the given scope
 * with a separate block object. That object receives the same filter, paging and result states, so
 * whatever it writes back shows up here on the next recomposition.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrdersAllScreenOrdersAllScreenClosure4x1(
    val from: MutableState<LocalDate>,
    val to: MutableState<LocalDate>,
    val branches: MutableState<List<Pair<String, String>>>,
    val branch: MutableState<String>,
    val status: MutableState<String>,
    val search: MutableState<String>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val totals: MutableState<JsonObject?>,
    val rows: MutableState<List<ArRow>>,
    val ctx: Ctx,
    val more: MutableState<Boolean>,
    val scope: CoroutineScope,
    val page: MutableState<Int>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    /**
     * The order of calls fixes the on-screen order from top to bottom: filters, error, totals,
     * list, then the more button.
     */
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        // Filters.
        Row(
            Modifier,
            Arrangement.spacedBy(10.dp),
            Alignment.Bottom
        ) {
            Column(
                Modifier,
                Arrangement.spacedBy(5.dp),
                Alignment.Start
            ) {
                ArLabel(wt("ra_from"))
                // A picked start date later than the current end is dropped silently, with no
                // message. An equal date is accepted: if the end is the 10th, picking the 10th
                // sets the start and picking the 11th leaves it unchanged.
                DDateField(
                    date = from.value,
                    onDateChange = { picked ->
                        // The two ends must not cross each other.
                        if (!picked.isAfter(to.value)) from.value = picked
                    }
                )
            }
            Column(
                Modifier,
                Arrangement.spacedBy(5.dp),
                Alignment.Start
            ) {
                ArLabel(wt("ra_to"))
                // This mirrors the start-date check. An end date before the start is ignored, and
                // the same day as the start is allowed.
                DDateField(
                    date = to.value,
                    onDateChange = { picked ->
                        if (!picked.isBefore(from.value)) to.value = picked
                    }
                )
            }
            // Branch picker only when there is more than one branch.
            if (branches.value.size > 1) {
                // An extra all entry is placed ahead of the branch list, so two branches give
                // three choices. Selecting one stores only its key in branch.
                DPicker(
                    label = wt("orders_all_col_branch"),
                    options = listOf("" to wt("ra_all")) + branches.value,
                    selected = branch.value,
                    onSelect = { branch.value = it },
                    width = 190.dp,
                )
            }
            // The payment options are a fixed list of four keys. The chosen key is written to
            // status, which the totals and the load-more block share.
            DPicker(
                label = wt("ra_payment"),
                options = listOf(
                    "" to wt("ra_all"),
                    "paid" to wt("order_payment_paid"),
                    "unpaid" to wt("ra_unpaid"),
                    "void" to wt("order_payment_void"),
                ),
                selected = status.value,
                onSelect = { status.value = it },
                width = 190.dp,
            )
            // Input is cut to its first 60 characters, so pasting 100 characters keeps only the
            // first 60.
            DField(
                label = wt("ra_search"),
                value = search.value,
                onValueChange = { search.value = it.take(60) },
                modifier = Modifier.width(240.dp),
                placeholder = wt("ra_search_ph"),
            )
            // The spinner sits in the filter row only while loading is true, so the filters stay
            // usable during a fetch.
            if (loading.value) {
                Box(
                    Modifier.height(h),
                    Alignment.Center
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), NQ.tealDark, 2.dp)
                }
            }
        }
        // The notice depends only on error, so it can appear above rows that are already loaded.
        error.value?.let { DNotice(text = it) }
        // Totals by payment status.
        totals.value?.let { t ->
            Row(
                Modifier,
                Arrangement.spacedBy(12.dp),
                Alignment.Top
            ) {
                // Each card label joins a translated status name with a count read from the same
                // totals object t. The three cards use equal weight 1, so each takes a third of
                // the row width.
                ArSum(
                    label = "${wt("ra_sum_paid")} · ${i(t, "paid_count")}",
                    amount = d(t, "paid_sum"),
                    color = NQ.softGreen,
                    modifier = Modifier.weight(1.0f),
                )
                ArSum(
                    label = "${wt("ra_unpaid")} · ${i(t, "unpaid_count")}",
                    amount = d(t, "unpaid_sum"),
                    color = NQ.softAmber,
                    modifier = Modifier.weight(1.0f),
                )
                ArSum(
                    label = "${wt("order_payment_void")} · ${i(t, "void_count")}",
                    amount = d(t, "void_sum"),
                    color = NQ.grayLight,
                    modifier = Modifier.weight(1.0f),
                )
            }
        }
        // The list.
        if (rows.value.isEmpty() && !loading.value && error.value == null) {
            // This card needs all three conditions. With no rows, a running fetch or an error
            // shows neither this card nor the list, only the spinner or the notice.
            SCard {
                Text(wt("ra_empty"))
            }
        }
        if (rows.value.isNotEmpty()) {
            // Rendering of the rows is handed to a separate content object, which gets the rows
            // state itself and ctx.
            SCard(
                content = OrdersAllScreenOrdersAllScreenClosure4x1x4(rows, ctx)
            )
        }
        // Load the next page.
        if (more.value) {
            // The button exists only while more is true, so when more is false nothing can launch
            // a further page load from here.
            Box(
                Modifier.fillMaxWidth(),
                Alignment.Center
            ) {
                // The button's loading flag mirrors loading.value. Each click launches a new
                // coroutine with the current state holders, including page and branches.
                DButton(
                    label = wt("ra_more"),
                    onClick = {
                        scope.launch(
                            block = OrdersAllScreenOrdersAllScreenClosure4x1x5x1x1x1(
                                page,
                                loading,
                                from,
                                to,
                                branch,
                                status,
                                search,
                                rows,
                                totals,
                                more,
                                error,
                                branches,
                            )
                        )
                    },
                    loading = loading.value,
                )
            }
        }
    }
}

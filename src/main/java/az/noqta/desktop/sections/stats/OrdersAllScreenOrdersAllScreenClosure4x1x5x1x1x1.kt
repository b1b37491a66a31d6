package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/** "More": loads the archive's next page with the filters on screen, appending to the rows. */
internal class OrdersAllScreenOrdersAllScreenClosure4x1x5x1x1x1(
    private val page: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val from: MutableState<LocalDate>,
    private val to: MutableState<LocalDate>,
    private val branch: MutableState<String>,
    private val status: MutableState<String>,
    private val search: MutableState<String>,
    private val rows: MutableState<List<ArRow>>,
    private val totals: MutableState<JsonObject?>,
    private val more: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val branches: MutableState<List<Pair<String, String>>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadOrders(loading, from, to, branch, status, search, rows, totals, more, page, error, branches, page.value + 1)
    }
}

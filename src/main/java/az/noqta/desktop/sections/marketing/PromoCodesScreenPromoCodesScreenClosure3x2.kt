package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * Content of [PromoCodesScreen] once the codes are loaded: splits them into
 * reusable codes and the distinct batch names of one-time codes, then shows
 * both inside a [DScroll].
 */
internal fun PromoCodesScreenPromoCodesScreenClosure3x2(
    scope: CoroutineScope,
    cats: MutableState<List<JsonObject>>,
    info: MutableState<MktPanelInfo?>,
    state: MutableState<Loadable<List<PCode>>>,
    deleting: MutableState<Pair<Int?, String?>?>,
    shownBatch: MutableState<Pair<String, List<String>>?>,
): @Composable (List<PCode>) -> Unit = { all ->
    val singles = all.filter { !it.oneTime }
    val oneTimes = all.filter { it.oneTime }
    val batchNames = oneTimes.map { it.batch }.distinct()
    DScroll(
        content = PromoCodesScreenPromoCodesScreenClosure3x2x1(
            singles,
            batchNames,
            scope,
            cats,
            info,
            state,
            deleting,
            all,
            shownBatch,
        ),
    )
}

/*
 * Fills a column slot by drawing one MktCard, whose body is a nested closure built from the same
 * captured values. It holds the promo code lists, the coroutine scope and the MutableState holders
 * for categories, panel info, load state, pending deletion and shown batch. All of them are passed
 * on unchanged, so state written inside the card is the same state the enclosing screen reads.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlin.Pair
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

internal class PromoCodesScreenPromoCodesScreenClosure3x2x1(
    private val singles: List<PCode>,
    private val batchNames: List<String>,
    private val scope: CoroutineScope,
    private val catsDelegate: MutableState<List<JsonObject>>,
    private val infoDelegate: MutableState<MktPanelInfo?>,
    private val stateDelegate: MutableState<Loadable<List<PCode>>>,
    private val deletingDelegate: MutableState<Pair<Int?, String?>?>,
    private val all: List<PCode>,
    private val shownBatchDelegate: MutableState<Pair<String, List<String>>?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // The ColumnScope argument is not used, and the inner closure is built anew on each call.
        MktCard(content = (PromoCodesScreenPromoCodesScreenClosure3x2x1x1(singles, batchNames, scope, catsDelegate, infoDelegate, stateDelegate, deletingDelegate, all, shownBatchDelegate)))
    }
}

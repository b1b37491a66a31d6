package az.noqta.desktop.sections.marketing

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

/**
 * Wraps the promo code list in a card and forwards every captured list and state holder unchanged
 * to the card content.
 */
internal class PromoCodesScreenPromoCodesScreenClosure3x2x1(
    private val singles: List<PCode>,
    private val batchNames: List<String>,
    private val scope: CoroutineScope,
    private val catsDelegate: MutableState<List<JsonObject>>,
    private val infoDelegate: MutableState<MktPanelInfo?>,
    private val stateDelegate: MutableState<Loadable<List<PCode>>>,
    private val deletingDelegate: MutableState<Pair<Int, String?>?>,
    private val all: List<PCode>,
    private val shownBatchDelegate: MutableState<Pair<String, List<String>>?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(
        applier = "androidx.compose.ui.UiComposable"
    )
    override fun invoke(
        column: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C125@6667L3932,125@6659L3940:PromoCodesScreen.kt#nrbvoi")
        // With bit 0 clear and bit 4 set in changed, nothing this group reads is treated as
        // changed, so an already skipping composer jumps to the group end instead of rebuilding
        // the card.
        if (((changed and 17) xor 16) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1382113241, changed, -1, "az.noqta.desktop.sections.marketing.PromoCodesScreen.<anonymous>.<anonymous>.<anonymous> (PromoCodesScreen.kt:125)")
        }
        // The remembered lambda key must stay fixed so the card content keeps its identity across
        // recompositions instead of being recreated.
        MktCard(content = rememberComposableLambda(665214211, true, PromoCodesScreenPromoCodesScreenClosure3x2x1x1(singles, batchNames, scope, catsDelegate, infoDelegate, stateDelegate, deletingDelegate, all, shownBatchDelegate)))
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Draws the terms text of one promo code at size 12.5, where terms derives the text from the
 * shared category state and the code. The colour follows c.active: NQ.text2 for an active code and
 * NQ.faint otherwise.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject
import kotlin.jvm.functions.Function3

internal class PromoCodesScreenPromoCodesScreenClosure3x2x1x1x2(
    private val catsDelegate: MutableState<List<JsonObject>>,
) : ComposableBridge1(), @Composable (PCode) -> Unit {
    @Composable
    override fun invoke(c: PCode) {
        MktText(terms(catsDelegate, c), if (c.active) NQ.text2 else NQ.faint, size = 12.5f)
    }
}

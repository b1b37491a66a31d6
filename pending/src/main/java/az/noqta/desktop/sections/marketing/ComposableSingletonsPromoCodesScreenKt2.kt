/*
 * Renders the revenue amount of a PCode through Mkt.money and MktText_8V94_ZQ, using the same
 * fixed arguments as the discountGiven lambda, with the text call wrapped in trace start and end
 * only while tracing runs.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsPromoCodesScreenKt2 : Function3<PCode, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(code: PCode, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C136@7553L42:PromoCodesScreen.kt#nrbvoi")
    if (isTraceInProgress()) {
      traceEventStart(-876522451, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$PromoCodesScreenKt.lambda\$-876522451.<anonymous> (PromoCodesScreen.kt:136)")
    }
    // Only code.revenue varies between calls; the incoming Int is ignored, so the text's flags
    // stay 24576 and 14.
    MktText_8V94_ZQ(Mkt.money(code.revenue), 0L, false, 0.0f, true, `$composer`, 24576, 14)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

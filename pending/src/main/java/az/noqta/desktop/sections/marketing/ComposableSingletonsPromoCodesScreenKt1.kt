/*
 * Renders the discountGiven amount of a PCode: invoke formats it with Mkt.money and passes the
 * result to MktText_8V94_ZQ, with trace start and end around the call only while tracing runs.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object ComposableSingletonsPromoCodesScreenKt1 : Function3<PCode, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(code: PCode, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C137@7708L48:PromoCodesScreen.kt#nrbvoi")
    if (isTraceInProgress()) {
      traceEventStart(-1787402194, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$PromoCodesScreenKt.lambda\$-1787402194.<anonymous> (PromoCodesScreen.kt:137)")
    }
    // Defaults for the second to fourth parameters; the fifth is passed as true.
    MktText_8V94_ZQ(Mkt.money(code.discountGiven), 0L, false, 0.0f, true, `$composer`, 24576, 14)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}

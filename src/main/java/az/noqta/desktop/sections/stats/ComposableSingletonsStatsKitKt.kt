/*
 * Keeps one shared RowScope content value that draws nothing, so any caller needing an empty row
 * slot reuses this same instance. When called, it either skips its group or, with tracing active,
 * only opens and closes a trace event.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

object ComposableSingletonsStatsKitKt {
  /** Empty row content: emits nothing. */
  internal val `lambda$-1640485882`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1640485882, false, { _: RowScope, `$composer`: Composer, `$changed`: Int ->
    sourceInformation(`$composer`, "C:StatsKit.kt#bghaaf")
    // Skips only when the masked change flags equal 16 and the composer reports skipping; any
    // other flag pattern runs the empty body.
    if (((`$changed` and 0x11) == 16) && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1640485882, `$changed`, -1, "az.noqta.desktop.sections.stats.ComposableSingletons\$StatsKitKt.lambda\$-1640485882.<anonymous> (StatsKit.kt:159)")
      }
      // Closes the event opened above, so both tracing checks must stay paired.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }) as Function3<RowScope, Composer, Int, Unit>
}

package az.noqta.desktop.staff.ui.courier

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.EmptyText

object `ComposableSingletons$CourierScreenKt` {
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$1984861495`: Function3<LazyGridItemScope, Composer, Int, Unit> = composableLambdaInstance(1984861495, false) { _: LazyGridItemScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C94@4649L25:CourierScreen.kt#99u1i1")
        // Skips only when the change bits report the parameters as unchanged and the composer is
        // skipping, so the empty text is not rebuilt.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1984861495, changed, -1,
                    "az.noqta.desktop.staff.ui.courier.ComposableSingletons\$CourierScreenKt.lambda\$1984861495.<anonymous> (CourierScreen.kt:94)")
            }
            // Shows the localized empty message for the grid slot; the trailing flags tell
            // EmptyText its second argument is left at its default.
            EmptyText(tr("dlv_none"), null, composer, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function3<LazyGridItemScope, Composer, Int, Unit>
}

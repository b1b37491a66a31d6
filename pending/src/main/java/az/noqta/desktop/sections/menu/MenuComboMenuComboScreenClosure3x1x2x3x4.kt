package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

import az.noqta.desktop.ui.kit.NQ

import kotlin.jvm.functions.Function3

internal class MenuComboMenuComboScreenClosure3x1x2x3x4(private val combo: Combo) : Function3<BoxScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(it: BoxScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C119@6649L111:MenuCombo.kt#rv1h9j")
        // As in the other cell, work is skipped only when no input change is reported and the
        // composer is skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                125117782,
                changed,
                -1,
                "az.noqta.desktop.sections.menu.MenuComboScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuCombo.kt:119)"
            )
        }
        // A banquet combo priced at zero or below shows an em dash instead of an amount.
        // Non-banquet combos always go through cur, even at zero or a negative price.
        MText(
            if (combo.banquet && combo.price <= 0.0) {
                "\u2014"
            } else {
                cur(combo.price)
            },
            NQ.black,
            weight = FontWeight.SemiBold,
            narrow = true,
            composer = composer,
            `$changed` = 199680,
            `$default` = 20
        )
        // This closes the trace event opened above and runs only while tracing is active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}

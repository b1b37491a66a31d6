package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DBadge

import kotlin.jvm.functions.Function3

internal class MenuComboMenuComboScreenClosure3x1x2x3x3(private val combo: Combo) : Function3<BoxScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(cell: BoxScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:MenuCombo.kt#rv1h9j")
        // The body is skipped only when the caller reports no input change and the composer allows
        // skipping; otherwise it runs in full.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // This trace start is paired with the traceEventEnd at the end, and both run only while
        // tracing is active.
        if (isTraceInProgress()) {
            traceEventStart(
                1872135573,
                changed,
                -1,
                "az.noqta.desktop.sections.menu.MenuComboScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuCombo.kt:114)"
            )
        }
        // Banquet combos show a tag plus the items they allow, while other combos show their plain
        // summary text.
        if (combo.banquet) {
            // Each branch uses its own group key, so flipping the banquet flag replaces the
            // content instead of reusing the other branch's slots.
            composer.startReplaceGroup(-1654393664)
            sourceInformation(composer, "114@6137L397")
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = object : Function3<RowScope, Composer, Int, Unit> {
                    @Composable
                    override fun invoke(row: RowScope, composer: Composer, changed: Int) {
                        sourceInformationMarkerStart(composer, 12375018, "C115@6275L25,116@6333L171:MenuCombo.kt#rv1h9j")
                        DBadge(wt("banquet_tag"), composer = composer, `$changed` = 0, `$default` = 6)
                        // This group wraps the summary choice so that switching allItems keeps
                        // composition state aligned between passes.
                        composer.startReplaceGroup(-1107977505)
                        sourceInformation(composer, "116@6415L63")
                        val summary = if (combo.allItems) {
                            wt("banquet_summary_all")
                        } else {
                            // Each allowed item shows the title mPick chooses from its az, en and
                            // ru fields, joined by commas; two items give "A, B", and an empty
                            // list gives an empty string.
                            combo.allowed.joinToString(", ") { item -> mPick(s(item, "title_az"), s(item, "title_en"), s(item, "title_ru")) }
                        }
                        composer.endReplaceGroup()
                        MText(
                            summary,
                            Color(0UL),
                            12.5f,
                            null,
                            3,
                            false,
                            composer,
                            24960,
                            42
                        )
                        sourceInformationMarkerEnd(composer)
                    }
                },
                composer = composer,
                `$changed` = 432
            )
            composer.endReplaceGroup()
        } else {
            // This group is kept apart from the banquet branch so each shape keeps its own slots.
            composer.startReplaceGroup(-468996994)
            sourceInformation(composer, "117@6540L41")
            MText(combo.summary, Color(0UL), 12.5f, null, 3, false, composer, 24960, 42)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}

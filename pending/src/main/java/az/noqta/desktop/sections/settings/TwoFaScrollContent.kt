package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/* ─────────── TWO-FA BODY ─────────── */

internal class TwoFaScrollContent(
    private val st: JsonObject,
    private val scope: CoroutineScope,
    private val stepState: MutableState<TFStep>,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val tickState: MutableState<Int>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Scroll-area body of the two-factor screen: one card capped at 640 dp wide that fills
     * narrower space, holding the card content built from the same shared states.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(`$this$DScroll`: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        // Records the source position of this group for tooling; it does not change what is
        // composed.
        sourceInformation(`$composer`, "C98@3702L4462,98@3647L4517:TwoFa.kt#xtpaxh")
        // Nothing changed and the composer allows skipping: reuse the previous group
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            // Skips only when both low flag bits say nothing changed; any other value of the 0x11
            // bits forces a recompose of the card.
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The trace key matches the key under which TwoFaBody remembers this lambda, so
                // traces and remembered groups line up.
                traceEventStart(
                    -317871447,
                    `$changed`,
                    -1,
                    "az.noqta.desktop.sections.settings.TwoFaScreen.<anonymous>.<anonymous>.<anonymous> (TwoFa.kt:98)"
                )
            }
            // The two nulls leave the optional card slots at their defaults; 3078 and 6 are the
            // change and default masks that go with those arguments.
            SetCard(
                Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                null,
                null,
                rememberComposableLambda(
                    220682613,
                    true,
                    TwoFaCardContent(st, scope, stepState, codeState, busyState, errorState, tickState),
                    `$composer`,
                    54
                ),
                `$composer`,
                3078,
                6
            )
            // Closes the trace section opened above, and only when tracing is active, so start and
            // end stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.DScroll
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/* ═══════════════════════════════════════════════════════════════
     2FA BODY
   ═══════════════════════════════════════════════════════════════ */

internal class TwoFaBody(
    private val scope: CoroutineScope,
    private val stepState: MutableState<TFStep>,
    private val codeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val tickState: MutableState<Int>,
) : Function3<JsonObject, Composer, Int, Unit> {
    /**
     * Builds the scrollable body for a given settings object; the states are passed through
     * unchanged so every nested level reads and writes the same values.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(st: JsonObject, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C97@3629L4549,97@3621L4557:TwoFa.kt#xtpaxh")
        // Unlike the scroll content, this level has no skip check, so it always composes when
        // invoked.
        if (isTraceInProgress()) {
            traceEventStart(
                1845261525,
                `$changed`,
                -1,
                "az.noqta.desktop.sections.settings.TwoFaScreen.<anonymous>.<anonymous> (TwoFa.kt:97)"
            )
        }
        // DScroll gets no modifier and zero padding; the 640 dp cap inside the scroll content sets
        // the width instead.
        DScroll(
            null,
            0.dp,
            rememberComposableLambda(
                -317871447,
                true,
                TwoFaScrollContent(st, scope, stepState, codeState, busyState, errorState, tickState),
                `$composer`,
                54
            ),
            `$composer`,
            384,
            3
        )
        // Ends the trace event begun above under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Lays out the two-factor card inside a scrolling column: invoke wraps a width-limited SetCard
 * around a TwoFaContent that gets st, the scope and the five states exactly as given here.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    private val errorState: MutableState<String?>,
    private val tickState: MutableState<Int>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scroll: ColumnScope) {
        // With widthIn(max = 640.dp) before fillMaxWidth, the card fills the available width but
        // stops at 640 dp, for example 640 dp in a 900 dp area and 500 dp in a 500 dp area.
        SetCard(Modifier.widthIn(max = 640.dp).fillMaxWidth()) {
            // The with block makes the new TwoFaContent the receiver, so invoke() runs that
            // object's own invoke.
            with(TwoFaContent(st, scope, stepState, codeState, busyState, errorState, tickState)) { invoke() }
        }
    }
}

/*
 * Shows the two-factor settings body for one JsonObject st by placing a TwoFaScrollContent inside
 * a DScroll with zero padding. The scope and the five MutableState objects are passed down
 * unchanged, so nested content reads and writes the same state.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    private val errorState: MutableState<String?>,
    private val tickState: MutableState<Int>,
) : ComposableBridge1(), @Composable (JsonObject) -> Unit {
    @Composable
    override fun invoke(st: JsonObject) {
        // A fresh TwoFaScrollContent is built on each invoke, so it always carries the st passed
        // to that call.
        DScroll(padding = 0.dp, content = TwoFaScrollContent(st, scope, stepState, codeState, busyState, errorState, tickState))
    }
}

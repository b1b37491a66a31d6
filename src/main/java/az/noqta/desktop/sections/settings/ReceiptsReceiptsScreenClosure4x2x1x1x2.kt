/*
 * Shows two multiline fields for a receipt's header and footer, and each edit replaces the whole
 * RcEdit value in the caller's shared state with a copy holding the changed text.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DField

/**
 * cfg is read for display and written on every keystroke, so the caller sees edits at once.
 */
internal class ReceiptsReceiptsScreenClosure4x2x1x1x2(val cfg: MutableState<RcEdit>) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(p1: ColumnScope) {
        // Receipt header and footer texts are capped at 400 characters
        DField(wt("rc_header"), cfg.value.header, remember { { it: String -> cfg.value = cfg.value.copy(header = it.take(400)) } }, placeholder = wt("rc_header_ph"), multiline = true)
        // remember keeps one lambda across recompositions, and it reads cfg.value when called. A
        // 450-character paste is stored as its first 400.
        DField(wt("rc_footer"), cfg.value.footer, remember { { it: String -> cfg.value = cfg.value.copy(footer = it.take(400)) } }, placeholder = wt("rc_footer_ph"), multiline = true)
    }
}

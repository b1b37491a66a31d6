/*
 * Builds the receipts settings column from four cards and a right-aligned save button. The class
 * holds the shared Compose states and hands them down: the logo card gets the logo URL and its
 * busy flag, and three cards share the same receipt config state. The save call receives those
 * states plus the kind and the map of all configs.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

import kotlinx.coroutines.CoroutineScope

/* ── receipts ── */
internal class ReceiptsColumnContent(
    private val scope: CoroutineScope,
    private val ctx: Ctx,
    private val logoUrl: MutableState<String>,
    private val logoBusy: MutableState<Boolean>,
    private val cfg: MutableState<RcEdit>,
    private val kind: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val all: MutableState<Map<String, RcEdit>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The logo card alone receives the coroutine scope and context, alongside its own URL and
        // busy states.
        SetCard(Modifier.fillMaxWidth(), title = wt("rc_logo"), sub = wt("rc_logo_hint"),
            content = ReceiptsLogoContent(scope, ctx, logoUrl, logoBusy))
        // The config, show and format cards all receive the same cfg state, so each edits one
        // shared RcEdit value that saving later reads.
        SetCard(Modifier.fillMaxWidth(), content = ReceiptsConfigContent(cfg))
        SetCard(Modifier.fillMaxWidth(), title = wt("rc_show"), content = ReceiptsShowContent(cfg))
        // The format card also gets kind, the same state that is passed to saveReceipts.
        SetCard(Modifier.fillMaxWidth(), content = ReceiptsFormatContent(kind, cfg))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // loading follows busy.value, which is the same busy state handed to saveReceipts.
            DButton(wt("ot_save"), kind = BtnKind.Primary, loading = busy.value) { saveReceipts(scope, kind, busy, ctx, cfg, all) }
        }
    }
}

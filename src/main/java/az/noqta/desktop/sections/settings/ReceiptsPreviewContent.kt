/*
 * Lays out the receipts settings screen as two panes: editing controls on the left and a
 * scrollable paper-style preview on the right. The class receives its MutableState holders from
 * the caller and passes most of them to receiptsControls, which can change them. The preview side
 * only reads previewError, previewHtml and cfg, so recomposition redraws it whenever those values
 * change.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor argument is a reference to the caller's MutableState, not a copy. Edits made
 * through the controls are therefore visible to every other holder of the same state.
 */
internal class ReceiptsPreviewContent(
    private val scope: CoroutineScope,
    private val ctx: Ctx,
    private val logoUrl: MutableState<String>,
    private val logoBusy: MutableState<Boolean>,
    private val cfg: MutableState<RcEdit>,
    private val kind: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val all: MutableState<Map<String, RcEdit>>,
    private val previewError: MutableState<String?>,
    private val previewHtml: MutableState<String?>,
) {
    @Composable
    operator fun invoke(visible: Boolean) {
        // Settings on the left with a limited width; the preview fills the rest
        // and is rendered as a receipt paper sheet.
        Row(
            Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
        ) {
            // With weight and fill = false, the settings pane may take less than its weighted
            // share. The widthIn bounds keep it between 420 and 620 dp, and the preview column
            // takes whatever width remains.
            DScroll(Modifier.widthIn(min = 420.dp, max = 620.dp).weight(1f, fill = false)) {
                receiptsControls(scope, ctx, logoUrl, logoBusy, cfg, kind, busy, all)
            }
            // A 1 dp full-height rule in the border colour separates the two panes.
            Box(Modifier.fillMaxHeight().width(1.dp).background(NQ.border))

            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .background(NQ.bg).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(wt("rc_preview"), style = inter(13.sp, FontWeight.SemiBold, NQ.text2))
                // A null previewError shows nothing. A non-null message appears as a notice above
                // the sheet, and any existing previewHtml keeps rendering below it.
                previewError.value?.let { DNotice(it) }
                // The same remembered scroll state drives both touchVScroll and the scrollbar
                // adapter, so dragging either one moves the other. The scroll position also
                // survives recomposition.
                val st = rememberScrollState()
                Box(
                    Modifier.fillMaxSize()
                        .clip(RoundedCornerShape(12.dp)).background(NQ.grayLight)
                        .border(1.dp, NQ.border, RoundedCornerShape(12.dp)),
                ) {
                    Box(
                        Modifier.fillMaxSize().touchVScroll(st).padding(20.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // Nothing is drawn until previewHtml is set. The paper value from the
                        // current cfg is passed along, so the sheet follows the edited
                        // configuration.
                        previewHtml.value?.let { ReceiptPaper(it, cfg.value.paper) }
                    }
                    val adapter = rememberScrollbarAdapter(st)
                    // The scrollbar is aligned to the CenterEnd of the outer box, so it overlays
                    // the right edge of the sheet rather than taking layout width.
                    VerticalScrollbar(
                        adapter = adapter,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(2.dp),
                    )
                }
            }
        }
    }
}

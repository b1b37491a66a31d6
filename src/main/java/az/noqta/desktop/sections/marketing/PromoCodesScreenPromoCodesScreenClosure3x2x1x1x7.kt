/*
 * Builds a row of clickable icons that act on one PCode by reading or writing MutableState holders
 * shared with the promo codes screen. The link and coupon icons appear only when the panel info
 * has a subdomain. The pause/resume icon calls toggle with the coroutine scope and load state. The
 * delete icon only records the code's id in deletingDelegate, leaving any later step to whatever
 * observes that state.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function3
import kotlin.Pair

// Action icons shown for a single promo code
internal class PromoCodesScreenPromoCodesScreenClosure3x2x1x1x7(
    private val scope: CoroutineScope,
    private val infoDelegate: MutableState<MktPanelInfo?>,
    private val catsDelegate: MutableState<List<JsonObject>>,
    private val stateDelegate: MutableState<Loadable<List<PCode>>>,
    private val deletingDelegate: MutableState<Pair<Int?, String?>?>,
) : ComposableBridge1(), @Composable (PCode) -> Unit {
    @Composable
    override fun invoke(c: PCode) {
        Row {
            // Reading infoDelegate.value during composition makes the row redraw, showing or
            // hiding these two icons when that state changes.
            if (infoDelegate.value?.subdomain != null) {
                // The link is built from the panel info current at click time, since the lambda
                // reads the delegate only when it runs.
                MktIcon(icon = Icons.Outlined.Link, tip = wt("pc_link"), onClick = { Mkt.copy(link(infoDelegate, c)) })
                MktIcon(icon = Icons.Outlined.Image, tip = wt("pc_coupon"), onClick = { coupon(infoDelegate, catsDelegate, c) })
            }
            // Icon and tooltip both follow c.active: an active code offers pause, and an inactive
            // one offers resume.
            MktIcon(icon = if (c.active) Icons.Outlined.PauseCircle else Icons.Outlined.PlayCircle, tip = if (c.active) wt("pc_pause") else wt("pc_resume"), onClick = { toggle(scope, stateDelegate, c) })
            MktIcon(icon = Icons.Outlined.Delete, tip = wt("promo_delete_btn"), color = NQ.red, onClick = {
                deletingDelegate.value = c.id to null
            })
        }
    }
}

/*
 * Renders one settings row for the receipt logo: a preview of the current logo, a choose-file
 * button, a remove button and a small spinner. All of it is driven by two caller-supplied states.
 * logoUrl decides whether the preview and remove button appear, and logoBusy disables both buttons
 * and shows the spinner. Clicks hand the same scope, context and states to uploadLogo and
 * removeLogo.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton

/**
 * Keeps no state of its own; reading the passed-in MutableState values inside Content makes
 * Compose redraw the row whenever they change.
 */
internal class ReceiptsLogoCard(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: Ctx,
    private val logoUrl: MutableState<String>,
    private val logoBusy: MutableState<Boolean>,
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Preview of the current logo, shown only once one is set
                if (logoUrl.value.isNotEmpty()) {
                    // Clipping comes before background and border so the white fill and outline
                    // both follow the 8dp rounded corners.
                    Box(
                        Modifier
                            .size(width = 132.dp, height = 72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .border(1.dp, NQ.border, RoundedCornerShape(8.dp))
                            .padding(6.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SetRemoteImage(
                            url = logoUrl.value,
                            modifier = Modifier.fillMaxSize(),
                            background = Color.White,
                        )
                    }
                }
                // Both buttons share the logoBusy flag, so neither can be clicked while it is
                // true.
                DButton(
                    label = tr("mac_settings_choose_file"),
                    leading = Icons.Outlined.Image,
                    enabled = !logoBusy.value,
                ) {
                    // Passes the very states this row reads, so whatever the call writes to
                    // logoUrl or logoBusy appears here on the next recomposition.
                    uploadLogo(scope, logoBusy, ctx, logoUrl)
                }
                // An empty logoUrl means no logo is set, so there is nothing to remove and the
                // button is hidden.
                if (logoUrl.value.isNotEmpty()) {
                    DButton(
                        label = wt("rc_logo_remove"),
                        leading = Icons.Outlined.Delete,
                        enabled = !logoBusy.value,
                    ) {
                        removeLogo(scope, logoBusy, ctx, logoUrl)
                    }
                }
                // The 16dp spinner sits in the same Row beside the buttons and appears only while
                // logoBusy is true.
                if (logoBusy.value) CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = NQ.tealDark,
                    strokeWidth = 2.dp,
                )
            }
    }
}

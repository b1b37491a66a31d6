/*
 * Draws the body of a reviews screen: a settings row that appears only when a site host is known,
 * then the review list inside a load-and-retry wrapper. Every piece of state comes in from the
 * caller as a MutableState, so this class reads and writes that state but keeps none of its own.
 * Flipping the switch first marks a toggle as in progress, then hands the new value and both
 * states to reviewsScreenToggle on the given scope.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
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
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.dSwitchColors
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the reviews screen's scrolling column: the site toggle row followed by the review list.
internal class ReviewsScreenColumnContent(
    private val state: Loadable<JsonElement?>,
    private val reload: () -> Unit,
    private val siteHost: MutableState<String?>,
    private val scope: CoroutineScope,
    private val enabled: MutableState<Boolean>,
    private val toggling: MutableState<Boolean>,
    private val filtered: List<JsonObject>,
    private val confirm: MutableState<JsonObject?>
) {

    @Composable
    fun invoke(
        columnScope: ColumnScope
    ) {
        // The host is read once, so the null check and the button title use the same value; when
        // it is null the whole row is skipped and only the list is drawn.
        val host: String? = siteHost.value
        if (host != null) {
            val shape: RoundedCornerShape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape = shape)
                    .background(color = NQ.White)
                    .border(width = 1.dp, color = NQ.Border, shape = shape)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(space = 12.dp)
            ) {
                // The switch is disabled whenever toggling is true, so no second toggle can start
                // from here while that flag stays set.
                Switch(
                    checked = enabled.value,
                    onCheckedChange = {
                        onToggle(it)
                    },
                    enabled = !toggling.value,
                    colors = dSwitchColors()
                )
                // Weight 1 gives the label the leftover width, which pushes the spinner and the
                // host button to the right end.
                Text(
                    text = wt("reviews_toggle_label"),
                    modifier = Modifier.weight(weight = 1.0f),
                    style = inter(
                        14.sp,
                        FontWeight.Medium,
                        color = NQ.Black
                    )
                )
                if (toggling.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(size = 16.dp),
                        color = NQ.TealDark,
                        strokeWidth = 2.dp
                    )
                }
                DButton(
                    title = host,
                    icon = Icons.Outlined.OpenInBrowser,
                    onClick = {
                        runCatching {
                            Desktop.getDesktop().browse(
                                URI("https://" + host + "/#nq-reviews")
                            )
                        }
                    }
                )
            }
        }
        // DLoad receives the load state and uses reload as its retry action; the rows come from
        // the list that is already filtered, and confirm is passed through unchanged.
        DLoad(
            state = state,
            onRetry = reload
        ) {
            ReviewsScreenRows(
                rows = filtered,
                confirm = confirm
            )
        }
    }

    private fun onToggle(v: Boolean) {
        // The flag is set before the launch, so the switch disables and the spinner shows without
        // waiting for the coroutine. This method never clears the flag; the same state object goes
        // on to reviewsScreenToggle.
        toggling.value = true
        scope.launch {
            reviewsScreenToggle(
                v = v,
                enabled = enabled,
                toggling = toggling
            )
        }
    }
}

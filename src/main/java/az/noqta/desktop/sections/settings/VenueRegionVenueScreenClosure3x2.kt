/*
 * Renders the venue settings section as a function object that holds the caller's title, address,
 * phone, error, saved and busy holders, a dirty flag, a coroutine scope and a Ctx, and passes all
 * of them unchanged to the card's content object, so that content reads and writes the same states
 * the caller owns.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DScroll

import kotlinx.coroutines.CoroutineScope

// Scrollable venue settings page holding a single card capped at 980dp wide.
internal class VenueRegionVenueScreenClosure3x2(
    private val titleState: MutableState<String>,
    private val addressState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Ctx,
    private val savedState: MutableState<Triple<String, String, String>>,
    private val busyState: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(it: Boolean) {
        DScroll {
            // Each invocation builds a fresh VenueRegionVenueScreenClosure3x2x1x1 as the card's
            // content; dirty is a plain Boolean fixed at construction, so it changes only when the
            // caller builds a new instance.
            SetCard(
                modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth(),
                title = wt("nav_set_venue"),
                content = VenueRegionVenueScreenClosure3x2x1x1(
                    titleState,
                    addressState,
                    phoneState,
                    errorState,
                    dirty,
                    scope,
                    ctx,
                    savedState,
                    busyState,
                ),
            )
        }
    }
}

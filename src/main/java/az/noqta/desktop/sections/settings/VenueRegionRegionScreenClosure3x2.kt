package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import kotlinx.coroutines.CoroutineScope

// Scrollable region page holding one card, laid out like the venue page.
internal class VenueRegionRegionScreenClosure3x2(
    private val vats: List<String>,
    private val countryState: MutableState<String>,
    private val currencyState: MutableState<String>,
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val savedState: MutableState<Pair<String, String>>,
) : ComposableBridge1(), @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(it: Boolean) {
        DScroll {
            SetCard(Modifier.widthIn(max = 980.dp).fillMaxWidth(), wt("nav_region")) {
                VenueRegionRegionScreenClosure3x2x1x1(vats, countryState, currencyState, dirty, scope, busyState, savedState)(this)
            }
        }
    }
}

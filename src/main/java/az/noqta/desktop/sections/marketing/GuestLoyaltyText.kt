/*
 * Shows one guest's loyalty text, built by loyaltyText from the panel info, on one line.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun GuestLoyaltyText(info: MutableState<MktPanelInfo?>, g: Guest) {
    MktText(loyaltyText(info, g), singleLine = true)
}

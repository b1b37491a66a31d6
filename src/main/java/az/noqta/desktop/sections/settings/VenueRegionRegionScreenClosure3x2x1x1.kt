/*
 * Renders the region settings inside a card: two pickers write straight into the caller's country
 * and currency states, a text line lists the VAT labels, and a save button passes those states to
 * saveRegion. The states are passed in rather than held here, so edits made here reach every other
 * reader of them. dirty is a plain Boolean captured at construction, so the button's enabled state
 * changes only when the caller builds a new instance.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope

// Content of the region card: country/currency pickers, VAT summary and the save button.
internal class VenueRegionRegionScreenClosure3x2x1x1(
    private val vats: List<String>,
    private val countryState: MutableState<String>,
    private val currencyState: MutableState<String>,
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val savedState: MutableState<Pair<String, String>>
) {
    /**
     * Must be called from composition; the setCard receiver is not read in the body.
     */
    @Composable
    operator fun invoke(setCard: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Options pair each country code with the text of key "rg_c_" plus that code, and the
            // picker reports the chosen code back.
            DPicker(
                label = "rg_country".wt(),
                options = SetRegion.countries.map { it.code to "rg_c_${it.code}".wt() },
                value = countryState.value,
                onChange = { code ->
                    countryState.value = code
                    // Picking a country also switches to that country's currency
                    SetRegion.countries.find { it.code == code }?.let { currencyState.value = it.currency }
                },
                modifier = Modifier.weight(1f)
            )
            // Changing the currency leaves the country as it is, so a currency the country did not
            // set stays selected.
            DPicker(
                label = "rg_currency".wt(),
                options = SetRegion.currencies.map { it.first to "${it.first} · ${it.second}" },
                value = currencyState.value,
                onChange = { currencyState.value = it },
                modifier = Modifier.weight(1f)
            )
        }

        // Labels are joined with " · ", so an empty vats list shows only the label followed by ":
        // ".
        Text(
            "rg_vats".wt() + ": " + vats.joinToString(" · ") { SetRegion.vatLabel(it) },
            style = inter(13.sp, color = NQ.text2)
        )
        SetHint("rg_fiscal_note".wt())

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The button is disabled until the caller marks the form dirty, and shows loading
            // while busyState is true.
            DButton(
                label = "ts_save".wt(),
                kind = BtnKind.Primary,
                enabled = dirty,
                loading = busyState.value,
                onClick = {
                    saveRegion(scope, busyState, countryState, currencyState, savedState)
                }
            )
        }
    }
}

/**
 * Lets keys be written as "key".wt() by passing the receiver to the core wt function.
 */
private fun String.wt(): String = wt(this)

/*
 * Draws a checkbox for each entry in zones inside a flow row, checked while form.payZones contains
 * that entry; toggling replaces form.payZones with a new collection.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.remember

import az.noqta.desktop.ui.kit.DCheck

/**
 * One checkbox per zone; ticking a zone adds it to the form's pay zones and
 * unticking removes it.
 */
internal class PosReservationsResSettingsClosure3x1x6x6(
    private val zones: List<String>,
    private val form: ResForm,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    /**
     * Compose calls this with the flow row's scope, which the body never uses.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p1: FlowRowScope) {
        for (z in zones) {
            val payZones = form.payZones
            // The toggle callback is remembered per form and zone, so recompositions reuse it
            // until either changes.
            DCheck(
                z,
                payZones.contains(z),
                remember(form, z) {
                    { on: Boolean ->
                        form.payZones = if (on) form.payZones + z else form.payZones - z
                    }
                },
            )
        }
    }
}

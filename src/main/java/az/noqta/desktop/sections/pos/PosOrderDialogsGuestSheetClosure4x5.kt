/*
 * Renders a row of chips from the JsonObject c inside a FlowRow: an optional loyalty level with
 * its percent, a birthday marker, a group, and one chip per tag, always in that order.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.runtime.Composable

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.str
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

internal class PosOrderDialogsGuestSheetClosure4x5(private val c: JsonObject) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: FlowRowScope) {
        val loy = o(c, "loyalty")
        // The loyalty chip appears only when both the enabled flag holds and a level is present;
        // for example, level name Gold with pct 5 shows "Gold · ", then numText of 5, then "%".
        if (b(loy, "enabled") && present(loy, "level")) {
            PosChip(
                "${s(o(loy, "level"), "name")} · ${numText(d(o(loy, "level"), "pct"))}%",
                containerColor = NQ.tealDark,
                contentColor = NQ.onAccent,
            )
        }
        if (b(c, "birthday_soon")) PosChip(tr("gcard_birthday"), icon = Icons.Outlined.Cake)
        // The group chip is added only when sn yields a non-null value.
        sn(c, "group")?.let { PosChip(it) }
        // Each tag gets a "#" prefix, so a tag vip shows as #vip; no tags means no chips.
        a(c, "tags").forEach { tg -> PosChip("#${str(tg)}") }
    }
}

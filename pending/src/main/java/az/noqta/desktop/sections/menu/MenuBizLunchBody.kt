package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

@Composable
internal fun MenuBizLunchScreen(bid: Int) {
    val tick = remember { mutableStateOf(0) }
    val load by remember { mutableStateOf<Loadable<List<Lunch>>>(Loadable.Loading) }
    val section by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var editing by remember { mutableStateOf<Lunch?>(null) }
    var askDelete by remember { mutableStateOf<Lunch?>(null) }

    MBody {
        section?.let { s ->
            key(bid, s) { LunchSectionName(bid, s) }
        }
        // Body
        DLoad(
            load,
            { reload(tick) },
        ) { lunches ->
            if (lunches.isEmpty()) {
                DCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier.size(52.dp).background(t.accentSoft, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { DIcon(DI.Lunch, "", t.accent, 24.dp) }
                        DText(wt("bl_empty"), 13f, true)
                        DText(wt("bl_empty_sub"), 11.5f, c = t.textMuted)
                    }
                }
            } else MTable(
                listOf(
                    MCol(wt("bl_title"), 1.3f),
                    MCol(wt("bl_mode"), 1.0f),
                    MCol(wt("bl_days"), 1.2f),
                    MCol(tr("mac_menu2_col_hours"), 0.8f),
                    MCol(wt("bl_price"), 0.7f, right = true),
                    MCol(tr("mac_menu2_col_status"), 1.0f),
                    MCol(tr("mac_menu2_col_contents"), 2.4f),
                    MCol("", fixed = 80.dp),
                ),
                lunches,
                key = { it.id },
                modifier = Modifier.fillMaxWidth(),
                onEdit = { editing = it },
            ) { l ->
                val ok = l.enabled && !l.hidden
                val status = when {
                    l.hidden -> wt("st_hidden") to Tone.Neutral
                    !l.enabled -> tr("mac_menu2_disabled") to Tone.Neutral
                    else -> tr("mac_menu2_active") to Tone.Ok
                }
                MCell(0, l.title)
                MCell(1, l.modeLabel)
                MCell(2, l.daysLabel)
                MCell(3, l.hours, mono = true, muted = true)
                MCell(4, l.priceLabel, muted = !ok)
                MCell(
                    5,
                    DBadge(
                        if (ok) DBadgeStyle.Dot else DBadgeStyle.Neutral,
                        status.first,
                        status.second,
                    ),
                )
                MCell(6, l.itemNames, muted = true)
                MCell(
                    7,
                    DCard(padding = PaddingValues(0.dp)) {
                        MRowActions(
                            onEdit = { editing = l },
                            onDelete = { askDelete = l },
                        )
                    },
                )
            }
        }
    }
}

// Bumps the reload counter of the lunch list.
internal fun reload(tick: MutableState<Int>) {
    tick.value++
}

package az.noqta.desktop.sections.menu

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

@Composable
fun MenuDishModsSheet(item: MItem, onClose: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()

    val (groups, reload) = rememberLoad(item.id) { Api.get("panel/modgroup-list") }

    // Ordered list + picked ids for this dish.
    val ordered = remember { mutableStateListOf<JsonObject>() }
    // Seeded once from the saved ids and kept apart from the row order, so moving a row never
    // changes which groups are ticked.
    val picked = remember { mutableStateOf(item.modgroupIds.toSet()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Rebuild the ordered list when data lands: existing assignments first
    // (in saved order), then the remaining groups.
    LaunchedEffect(groups) {
        // While loading or after a failure this returns without clearing, so the rows already
        // built stay in place until new data arrives.
        val all = groups.loaded?.objs() ?: return@LaunchedEffect
        ordered.clear()
        // Saved order wins: with saved ids [7, 3] and groups 3, 5, 7 the list becomes 7, 3, 5. A
        // saved id with no matching group is dropped here by mapNotNull.
        val assigned = item.modgroupIds.mapNotNull { id -> all.firstOrNull { it.i("id") == id } }
        val rest = all.filter { it.i("id") !in item.modgroupIds }
        ordered.addAll(assigned + rest)
    }

    // Read from the loaded data rather than from the rebuilt list, so it is false while loading or
    // after a failure as well as when the list is empty.
    val hasGroups = groups.loaded?.objs()?.isNotEmpty() == true

    DSheet(
        title = wt("mod_btn") + ": " + item.title,
        onDismiss = { onClose(false) },
        onSave = if (!hasGroups) null else ({ saveDishMods(ordered, scope, picked, busy, error, item, onClose) }),
        saveText =  wt("bl_save"),
        widthDp = 640.dp,
        busy = busy.value,
        error = error.value,
    ) {
        MHint(wt("mod_dish_title"))
        when (groups) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = NQ.tealDark)
            }
            is Loadable.Failed -> {
                DNotice(groups.message)
                Row {
                    DButton( tr("retry"), Icons.Outlined.Refresh, onClick = reload)
                }
            }
            is Loadable.Loaded -> {
                if (!hasGroups) {
                    DNotice(wt("mod_none_yet_dish"), false)
                } else {
                    val sh = RoundedCornerShape(8.dp)
                    Column(Modifier.fillMaxWidth().clip(sh).border(1.dp, NQ.border, sh)) {
                        ordered.forEachIndexed { idx, g ->
                            val gid = g.i("id")
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Checkbox(
                                    checked = gid in picked.value,
                                    onCheckedChange = { on -> picked.value = if (on) picked.value + gid else picked.value - gid },
                                    modifier = Modifier.size(20.dp),
                                    colors = CheckboxDefaults.colors(checkedColor = NQ.tealDark, uncheckedColor = NQ.faint),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        mPick(g.s("name_az"), g.s("name_en"), g.s("name_ru")),
                                        style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                                    )
                                    // Any mode other than "single" is shown as multi.
                                    val mode = if (g.s("mode") == "single") wt("mod_mode_single") else wt("mod_mode_multi")
                                    val opts = g.os("options").joinToString(", ") {
                                        mPick(it.s("name_az"), it.s("name_en"), it.s("name_ru"))
                                    }
                                    Text("$mode · $opts", maxLines = 2, style = inter(12.sp, color = NQ.gray))
                                }
                                MIconBox(
                                    Icons.Outlined.ArrowUpward,
                                    tint = NQ.text2,
                                    enabled = idx > 0,
                                    onClick = {
                                        if (idx > 0) {
                                            // Swaps with the row above. Moving a group down means
                                            // moving its neighbour up, and the guard keeps the top
                                            // row from reaching index -1.
                                            val tmp = ordered[idx]; ordered[idx] = ordered[idx - 1]; ordered[idx - 1] = tmp
                                        }
                                    },
                                )
                            }
                            // Dividers go only between rows, never after the last one.
                            if (idx < ordered.size - 1) HorizontalDivider(color = NQ.border)
                        }
                    }
                }
            }
        }
    }
}

package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.NQ
import kotlinx.coroutines.launch

// Card for editing the business lunch section name in three languages.
@Composable
private fun LunchSectionName(bid: Int, initial: Triple<String, String, String>) {
    val scope = rememberCoroutineScope()
    val azState = remember { mutableStateOf(initial.first) }
    var az by azState
    val ruState = remember { mutableStateOf(initial.second) }
    var ru by ruState
    val enState = remember { mutableStateOf(initial.third) }
    var en by enState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    DCard(Modifier.fillMaxWidth(), title = wt("bl_label_title")) {
        MText(wt("bl_label_hint"), color = NQ.gray, fontSize = 12.5f, lines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Each name is cut to its first 40 characters as it is typed, so longer pasted text is
            // silently truncated.
            DField("AZ", az, { az = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Biznes-lanç")
            DField("RU", ru, { ru = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Бизнес-ланч")
            DField("EN", en, { en = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Business lunch")
            // The save handler is remembered per scope and bid, so it is rebuilt only when either
            // changes; it reads the fields through their state holders rather than captured
            // values, so edits typed after the lambda was made are still what gets saved.
            val onSave: () -> Unit = remember(scope, bid) {
                {
                    busy = true
                    // The state holders themselves are handed to the coroutine, not their current
                    // strings, so it can read the latest text and clear busy when it finishes.
                    scope.launch(block = MenuBizLunchLunchSectionNameClosure1x1x4x1x1(bid, azState, ruState, enState, busyState))
                }
            }
            // While busy, the button is disabled, which stops a second save starting before the
            // first ends.
            DButton(wt("bl_label_save"), icon = Icons.Outlined.Save, kind = BtnKind.Primary, enabled = !busy, busy = busy, onClick = onSave)
        }
    }
}

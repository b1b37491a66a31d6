/*
 * Shows the free-plan lock in the UI: a small lock icon, a dimmed button that raises a lock
 * prompt, and a modal that displays the pending prompt. Control passes through PlanStore as shared
 * state: PlanLockedButton calls PlanStore.showLocked, and PlanPromptHost reads PlanStore.prompt
 * and, when it is present, opens a Dialog holding PlanPromptCard. Every close path ends in
 * PlanStore.dismiss. The host decides whether the "see plan" action is offered, so the card itself
 * holds no state.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.PlanPrompt
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt

/**
 * Free-tier ("pulsuz plan") kilidi üçün UI.
 *
 * - [PlanLockIcon]: funksiya/nav elementinin yanında göstərilən kiçik qıfıl.
 * - [PlanLockedButton]: klik edəndə kilid xəbərdarlığını (Paywall dialoqu) açır.
 * - [PlanPromptHost]: [az.noqta.desktop.core.PlanStore.prompt] varsa modal dialoq.
 * - [PlanPromptCard]: dialoqun içindəki kart.
 */

/** Funksiyanın pulsuz planda kilidli olduğunu bildirən kiçik qıfıl. */
@Composable
fun PlanLockIcon(size: Dp = 14.dp, tint: Color = NQ.faint) {
    // The content description comes from wt with the title key, so the icon carries an
    // accessibility label; the decorative lock inside the card passes null instead.
    Icon(Icons.Outlined.Lock, wt("plan_locked_title"), Modifier.size(size), tint = tint)
}

/** Kilidli funksiya üçün düymə: klik → kilid xəbərdarlığı. */
@Composable
fun PlanLockedButton(title: String, need: String, modifier: Modifier = Modifier) {
    // Clicking does not run the feature. It passes need and title to PlanStore.showLocked, and the
    // 0.55 alpha makes the button look disabled while it stays clickable.
    DButton(
        title = title,
        icon = Icons.Outlined.Lock,
        modifier = modifier.alpha(.55f),
    ) { PlanStore.showLocked(need, title) }
}

/** Paywall modal — [PlanStore.prompt] olanda dialoq göstərir. */
@Composable
fun PlanPromptHost() {
    // With no pending prompt the composable returns early and emits nothing, so it can be placed
    // once and left in the tree.
    val p = PlanStore.prompt ?: return
    // The session may be null; the safe call with == true then yields false for canOpenPlan
    // instead of throwing.
    val s = AppState.session
    // "Plana bax" yalnız Biznes rejimində, sahib olanda və plan aktiv olanda göstərilir.
    val canOpenPlan = AppAudience.isBiznes() && s?.isOwner() == true && PlanStore.info.active
    // usePlatformDefaultWidth = false lets the card's own 440dp width apply, and a dismiss request
    // from the dialog window goes to the same PlanStore.dismiss as the card's buttons.
    Dialog(onDismissRequest = PlanStore::dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // onPlan is reachable only when canOpenPlan is true, because the card hides that button
        // otherwise.
        PlanPromptCard(p, canOpenPlan, onClose = PlanStore::dismiss, onPlan = PlanStore::openPlan)
    }
}

/** Dialoq kartı: mesaj, "Bağla" və (icazə varsa) "Plana bax" düymələri; Escape kartı bağlayır. */
@Composable
fun PlanPromptCard(p: PlanPrompt, canOpenPlan: Boolean, onClose: () -> Unit, onPlan: () -> Unit) {
    // clip comes before background so the white fill follows the rounded corners. The preview
    // handler consumes only an Escape KeyDown: it calls onClose and returns true, while every
    // other key returns false and passes on. The test tag lets UI tests find the card.
    Column(
        Modifier.width(440.dp).clip(RoundedCornerShape(14.dp)).background(NQ.white).testTag("plan-dialog")
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onClose(); true } else false
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        // A 52dp circle with the 26dp lock centred inside it.
        Box(Modifier.size(52.dp).clip(CircleShape).background(NQ.softOrange), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Lock, null, Modifier.size(26.dp), tint = NQ.orange)
        }
        Spacer(Modifier.height(14.dp))
        // Title and text come straight from the PlanPrompt. The title uses 24dp side padding and
        // the text below uses 28dp, so the body wraps slightly narrower.
        Text(p.title, style = inter(18.sp, FontWeight.Bold, NQ.black), modifier = Modifier.padding(horizontal = 24.dp), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(p.text, style = inter(14.sp, color = NQ.text2), modifier = Modifier.padding(horizontal = 28.dp), textAlign = TextAlign.Center)
        Spacer(Modifier.height(22.dp))

        HorizontalDivider(color = NQ.border)
        // spacedBy with Alignment.End packs the buttons against the right edge with 10dp gaps.
        // When only Close is shown, it sits at the far right.
        Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End), verticalAlignment = Alignment.Top) {
            DButton(wt("plan_locked_close"), onClick = onClose)
            // The primary button is placed after Close, so when it appears it is the rightmost
            // button.
            if (canOpenPlan) DButton(wt("plan_locked_see"), kind = BtnKind.Primary, onClick = onPlan)
        }
    }
}

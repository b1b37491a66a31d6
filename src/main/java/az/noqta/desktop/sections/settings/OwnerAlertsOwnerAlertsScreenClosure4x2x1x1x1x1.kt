/*
 * Renders one settings row inside a RowScope from the JsonObject d and the shared editState. The
 * checkbox writes only the tg flag back, through a copy of the current OAEdit, so the other edit
 * fields keep their values. Which side of the row appears depends only on whether s gives a
 * non-empty tg_chat_id for d. The buttons pass scope and loadState to unlink, and additionally
 * refreshJobState to link.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The Telegram row: the Telegram checkbox, then either the linked chat status with an
 *  unlink button, or a button to link a chat. */
internal class OwnerAlertsOwnerAlertsScreenClosure4x2x1x1x1x1(
    private val d: JsonObject,
    private val scope: CoroutineScope,
    private val editState: MutableState<OAEdit>,
    private val loadState: MutableState<Loadable<JsonObject>>,
    private val refreshJobState: MutableState<Job?>,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            val tg = editState.value.tg
            SetCheck("Telegram", tg, onChange = { v -> editState.value = editState.value.copy(tg = v) })
            // Weight 1 takes the free width, so everything after it is pushed to the right edge,
            // while the 8.dp minimum keeps a gap from the checkbox when the row is crowded.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            if (s(d, "tg_chat_id").isNotEmpty()) {
                Icon(Icons.Outlined.CheckCircle, null, Modifier.size(16.dp), tint = statusDone)
                // A blank tg_name falls back to the chat id, so the label never shows an empty
                // name.
                val who = s(d, "tg_name").ifBlank { s(d, "tg_chat_id") }
                val at = DDate.show(s(d, "tg_at"), true)
                // Because fill = false, the label takes only the width it needs but can still
                // shrink and ellipsize on one line, rather than pushing the unlink button out of
                // the row.
                Text(wt("oa_tg_linked", who, at), style = inter(12.5.sp, FontWeight.SemiBold, statusDone),
                    modifier = Modifier.weight(1f, fill = false), overflow = TextOverflow.Ellipsis, maxLines = 1)
                DButton(label = wt("oa_tg_unlink"), onClick = { unlink(scope, loadState) })
            } else {
                DButton(label = wt("oa_tg_link"), icon = Icons.AutoMirrored.Outlined.Send, kind = BtnKind.Primary,
                    onClick = { link(scope, refreshJobState, loadState) })
            }
        }
    }
}

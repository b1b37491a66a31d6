/*
 * Builds the body of the new-campaign card as a composable lambda that reads from and writes to
 * caller-owned MutableState values. A channel switch drives the rest of the form: it decides
 * whether the subject field appears, how long the text may be and which hint follows the audience
 * count. Segment options combine fixed keys with levels, groups and tags read from the JSON object
 * d. The send button never sends anything; it only checks the text and raises confirmState.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.jsonArray
import az.noqta.desktop.core.jsonBoolean
import az.noqta.desktop.core.jsonInt
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

/** Content of the new-campaign card. */
internal fun MailingsScreenMailingsScreenClosure3x1x1x2(
    d: JsonObject,
    channelState: MutableState<String>,
    segmentState: MutableState<String>,
    subjectState: MutableState<String>,
    textState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit = {
        MktH(wt("cmp_new"))
        val channels = listOf("email" to "E-mail", "wallet" to "Wallet",
            "sms" to "SMS · " + wt("cmp_soon"))
        val channel = channelState.value
        MktSegment(channels, channel,
            setOf("sms"),
            remember { { value: String -> channelState.value = value } })

        val segOpts = buildList {
            // The fixed segment keys come first, in this order, so they head the picker list.
            add("all" to segLabel("all")); add("new" to segLabel("new"))
            add("regular" to segLabel("regular")); add("lapsed" to segLabel("lapsed"))
            add("birthday_soon" to segLabel("birthday_soon"))
            // Each dynamic option key is a prefix plus the JSON string, e.g. a level value Gold
            // becomes key "level:Gold", labelled with the cmp_seg_level text, a colon and Gold.
            jsonArray(d, "levels").forEach { add("level:${str(it)}" to "${wt("cmp_seg_level")}: ${str(it)}") }
            jsonArray(d, "groups").forEach { add("group:${str(it)}" to "${wt("cmp_seg_group")}: ${str(it)}") }
            // Tags are labelled as a hash plus the value, e.g. key "tag:vip" shows "#vip".
            jsonArray(d, "tags").forEach { add("tag:${str(it)}" to "#${str(it)}") }
        }
        // A current segment that is not among the generated options is appended,
        // so the picker still shows it as selected.
        val curSeg = segmentState.value
        val segOptsK = if (segOpts.any { it.first == curSeg }) segOpts
            else segOpts + (curSeg to segLabel(curSeg))
        DPicker(wt("cmp_segment"), segOptsK, segmentState.value,
            remember { { value: String -> segmentState.value = value } }, width = 360.dp)

        if (channel == "email") {
            // Subject input is cut to 150 characters. Below, the text cap is 120 for wallet and
            // 4000 otherwise. Its remember is keyed on maxLen, so the callback is rebuilt when the
            // channel changes, but text that is already longer is cut only at the next edit.
            DField(wt("cmp_subject"), subjectState.value,
                remember { { value: String -> subjectState.value = value.take(150) } }, Modifier.fillMaxWidth())
        }
        val maxLen = if (channel == "wallet") 120 else 4000
        DField(wt(if (channel == "wallet") "cmp_text_wallet" else "cmp_text"), textState.value,
            remember(maxLen) { { value: String -> textState.value = value.take(maxLen) } }, Modifier.fillMaxWidth(), multiline = true)
        MktHint(wt("cmp_audience_hint", jsonInt(d, "audience")) + " " +
            if (channel == "email") wt("cmp_email_hint", jsonInt(d, "max_email")) else wt("cmp_wallet_hint"))

        if (jsonBoolean(d, "can_send")) {
            // The button appears only when can_send is true. It is enabled only while nothing is
            // sending and the audience is above zero.
            Row(verticalAlignment = Alignment.Top) {
                val sending = sendingState.value
                DButton(wt("cmp_send"), Icons.AutoMirrored.Outlined.Send, kind = BtnKind.Primary,
                    enabled = !sending && jsonInt(d, "audience") > 0, loading = sending,
                    onClick = remember { {
                        // Text that is empty or only whitespace shows a toast; otherwise
                        // confirmState is set and whatever observes it takes the next step.
                        if (textState.value.isBlank()) Toast.show(wt("cmp_need_text"))
                        else confirmState.value = true
                    } })
            }
        }
}

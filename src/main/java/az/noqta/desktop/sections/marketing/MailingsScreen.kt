/*
 * Builds the mailings screen: the chosen channel and segment key a load of panel/campaign-info,
 * and its successful result is kept in last, which feeds the history export and the page body.
 * Sending goes through a confirmation dialog shown while confirm is true. Confirming clears
 * confirm, sets sending and launches the send work with reload in the screen's coroutine scope.
 * segLabel and sentText format columns of the export rows.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

@Composable
fun MailingsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val channel = remember { mutableStateOf("email") }
    val segment = remember { mutableStateOf("all") }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    val last = remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on channel and segment, so changing either reruns the request; an Ok result is copied
    // into last, while the raw result is still returned to rememberLoad.
    val (loadable, reload) = rememberLoad(channel.value, segment.value) {
        val r = Api.get("panel/campaign-info", mapOf("channel" to channel.value, "segment" to segment.value))
        (r as? ApiResult.Ok)?.let { last.value = it.result.obj() }
        r
    }
    val history = last.value?.os("history") ?: emptyList()

    DPage(wt("nav_mailings"), wt("cmp_lead"), actions = {
        val hdr = listOf(wt("cmp_c_time"), wt("cmp_c_channel"), wt("cmp_segment"), wt("cmp_c_text"), wt("cmp_c_sent"), wt("cmp_c_by"))
        val hist = remember(history) {
            {
                // Each history entry becomes one row in header order; a missing subject drops the
                // "subject — " prefix, and any channel other than email is labelled Wallet.
                history.map { c ->
                    listOf(
                        c.s("at"),
                        if (c.s("channel") == "email") "E-mail" else "Wallet",
                        segLabel(c.s("segment")),
                        "${c.sn("subject")?.let { s -> "$s — " } ?: ""}${c.s("body")}",
                        sentText(c),
                        c.s("by"),
                    )
                }
            }
        }
        DExportButton("mailings", hdr, hist)
    }) {
        // The last good result stays on screen even while a reload runs or after it fails; only
        // when none exists does the failure message or the loading state show.
        DLoad(
            last.value?.let { Loadable.Loaded(it) } ?: (loadable as? Loadable.Failed)?.let { Loadable.Failed(it.message) }
                ?: Loadable.Loading,
            reload,
            MailingsScreenMailingsScreenClosure3x1(channel, segment, subject, body, sending, confirm, history),
        )
    }

    if (confirm.value) {
        // The audience count comes from the last loaded result, or 0 before any load succeeds.
        DConfirm(
            wt("cmp_send"),
            wt("cmp_confirm", last.value?.i("audience") ?: 0),
            confirm = wt("cmp_send"),
            onDismiss = { confirm.value = false },
            onConfirm = {
                confirm.value = false
                sending.value = true
                scope.launch(
                    block = MailingsScreenMailingsScreenClosure5x1x1(reload, channel, segment, subject, body, sending),
                )
            },
        )
    }
}

/**
 * Checks prefixes in order: "tag:vip" gives "#vip", and "level:3" gives the level label, a colon
 * and 3; any other key goes to wt as "segment_" plus the key.
 */
internal fun segLabel(s: String): String = when {
    s == "all" -> wt("cmp_seg_all")
    s.startsWith("tag:") -> "#" + s.drop(4)
    s.startsWith("level:") -> "${wt("cmp_seg_level")}: ${s.drop(6)}"
    s.startsWith("group:") -> "${wt("cmp_seg_group")}: ${s.drop(6)}"
    else -> wt("segment_$s")
}

/** "sent / audience", followed by the failed count when any sends failed. */
internal fun sentText(c: JsonObject): String =
    "${c.i("sent")} / ${c.i("audience")}" + (if (c.i("failed") > 0) " (${c.i("failed")} ✕)" else "")

/*
 * Renders a chat screen where staff put questions to an assistant through the repository, and
 * keeps the transcript in a Compose state list. On entry, and again on each retry, a
 * LaunchedEffect fetches the stored thread and fills the list. The body then picks the loading,
 * error, not-configured, intro or transcript view from that state. Questions from the input field,
 * the Enter key or the suggestion pills all go through send. Send appends the question plus a
 * pending placeholder, then swaps the placeholder for the reply or the error once the call
 * returns.
 */
package az.noqta.desktop.staff.ui.assistant

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.ui.EmptyText
import az.noqta.desktop.staff.ui.Pill
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchScroll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Max characters per question. */
private const val MAX_CHARS = 2000

@Composable
fun AssistantScreen(onBack: (() -> Unit)? = null) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateListOf<ChatMsg>() }
    val listState = rememberLazyListState()
    // Id counter shared by the history load and send; it is never reset, so ids stay unique across
    // reloads and clears and can serve as stable list keys.
    val nextId = remember { mutableStateOf(0L) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val configured = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    // Bumping this restarts the history effect below; the retry action of the error view does
    // exactly that.
    val reloadKey = remember { mutableStateOf(0) }

    // Load the persisted thread on entry. Transcript and error live on separate
    // state so a failed history fetch never looks like an empty chat.
    LaunchedEffect(reloadKey.value) {
        // Both are reset before fetching so a retry hides the previous error and shows the loader
        // instead.
        loading.value = true; loadError.value = null
        when (val r = repo.agentHistory()) {
            is ApiResult.Success -> {
                configured.value = r.data.configured
                // Clearing first makes a reload replace the transcript rather than append a second
                // copy of it.
                messages.clear()
                // Only role "user" becomes a right-hand asker bubble; any other role is drawn as
                // an agent reply.
                for (m in r.data.messages) {
                    messages.add(
                        ChatMsg(nextId.value++, m.role == "user", m.content)
                    )
                }
            }
            is ApiResult.Error -> loadError.value = r.message
        }
        // Cleared after either branch, so on failure the when below falls through to the error
        // view.
        loading.value = false
    }

    // Follow the newest message whenever the transcript grows or the last message changes.
    val lastText = messages.lastOrNull()?.text
    LaunchedEffect(messages.size, lastText) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        // The clear action is hidden while a request is in flight; clearing then would remove the
        // placeholder, and send would find no index to put the reply at.
        StaffTopBar(tr("assistant_title"), onBack = onBack, action = {
            if (messages.isNotEmpty() && !busy.value) {
                DButton(tr("assistant_clear"), Icons.Outlined.DeleteSweep, BtnKind.Ghost) {
                    confirmClear.value = true
                }
            }
        })

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order sets precedence: loading beats error, and error beats not-configured.
            // So an unconfigured assistant shows its notice even when history contained messages.
            when {
                loading.value -> DLoading()
                // The fallback only satisfies nullability, since this branch runs only when the
                // error is non-null.
                loadError.value != null -> DError(loadError.value ?: "") { reloadKey.value++ }
                !configured.value -> EmptyText(tr("assistant_not_configured"))
                messages.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Intro and suggestions are centered; the thread itself flows top-down.
                    Text(
                        tr("assistant_intro"),
                        Modifier.widthIn(max = 560.dp),
                        style = inter(14.sp, color = NQ.gray),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        for (k in listOf("assistant_example_1", "assistant_example_2", "assistant_example_3")) {
                            // Pills send the translated example text directly, bypassing the
                            // field; send still clears the input, so any typed draft is discarded.
                            Pill(tr(k), selected = false, height = 40.dp) { send(messages, scope, busy, input, nextId, repo, tr(k)) }
                        }
                    }
                }
                else -> {
                    LazyColumn(
                        Modifier.fillMaxSize().touchScroll(listState).padding(horizontal = 24.dp),
                        state = listState,
                        contentPadding = PaddingValues(vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by id lets the placeholder be replaced in place without the list
                        // treating it as a new item.
                        items(messages, key = { it.id }) { m ->
                            Bubble(m)
                        }
                    }
                    VerticalScrollbar(
                        rememberScrollbarAdapter(listState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
            }
        }

        // The composer appears only once history loaded successfully and the assistant is
        // configured.
        if (configured.value && loadError.value == null && !loading.value) {
            HorizontalDivider(color = NQ.border)
            Row(
                Modifier.fillMaxWidth().background(NQ.white).padding(horizontal = 24.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Enter in the input sends as well (onEnter).
                DInput(input.value, {
                    // Input is truncated rather than rejected, e.g. a pasted 2500-character text
                    // keeps its first 2000 characters.
                    input.value = it.take(MAX_CHARS)
                }, Modifier.weight(1f),
                    placeholder = tr("assistant_hint"),
                    enabled = !busy.value,
                    onEnter = { send(messages, scope, busy, input, nextId, repo, input.value) }
                )
                // The button is disabled for blank input, but Enter skips this check, so send
                // trims and rejects empty text itself.
                DButton(tr("assistant_send"), Icons.AutoMirrored.Outlined.Send, BtnKind.Teal,
                    enabled = !busy.value && input.value.isNotBlank(),
                    loading = busy.value,
                    onClick = { send(messages, scope, busy, input, nextId, repo, input.value) }
                )
            }
        }
    }

    if (confirmClear.value) DConfirm(
        title = tr("assistant_clear"), message = tr("assistant_clear_confirm"),
        confirmLabel = tr("assistant_clear_action"), destructive = true,
        onDismiss = { confirmClear.value = false },
        onConfirm = {
            confirmClear.value = false
            scope.launch {
                // The local transcript is cleared only after the server confirms; on error it
                // stays as it was and nothing is shown to the user.
                if (repo.agentClear() is ApiResult.Success) messages.clear()
            }
        },
    )
}

/**
 * Draws one message. The asker side takes precedence over kind for colouring, errors get red on
 * soft red, and pending text is gray on white. The text sits in a SelectionContainer so replies
 * can be copied.
 */
@Composable
private fun Bubble(m: ChatMsg) {
    // Asker — teal bubble on the right. Agent — white card on the left.
    val bg = when {
        m.fromUser -> NQ.tealDark
        m.kind == Kind.ERROR -> NQ.softRed
        else -> NQ.white
    }
    val fg = when {
        m.fromUser -> NQ.onAccent
        m.kind == Kind.ERROR -> NQ.red
        m.kind == Kind.PENDING -> NQ.gray
        else -> NQ.black
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.widthIn(max = 620.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            SelectionContainer {
                Text(m.text, style = inter(14.sp, color = fg))
            }
        }
    }
}

/**
 * Sends one question. It flips busy, empties the input and shows the question plus a placeholder
 * at once, then asks the repository for the reply in the screen's coroutine scope.
 */
private fun send(
    messages: MutableList<ChatMsg>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    input: MutableState<String>,
    nextId: MutableState<Long>,
    repo: Repository,
    raw: String,
) {
    val q = raw.trim()
    // The busy check stops a quick double Enter or click from launching two requests.
    if (q.isEmpty() || busy.value) return
    busy.value = true
    input.value = ""

    messages.add(ChatMsg(nextId.value++, true, q))
    // The placeholder's id is reserved here so the coroutine can find that exact bubble later.
    val pendingId = nextId.value++
    messages.add(ChatMsg(pendingId, false, tr("assistant_thinking"), Kind.PENDING))

    scope.launch {
        val msg = when (val r = repo.agentChat(q)) {
            is ApiResult.Success -> ChatMsg(pendingId, false, r.data.reply)
            is ApiResult.Error -> ChatMsg(pendingId, false, r.message, Kind.ERROR)
        }
        // Replace the placeholder by id — safe if the list mutated meanwhile.
        val idx = messages.indexOfFirst { it.id == pendingId }
        // If the thread changed and the placeholder is gone, idx is -1 and the reply is dropped
        // instead of written at a wrong position.
        if (idx >= 0) messages[idx] = msg
        // Busy is reset after both success and error, which re-enables the input and the send
        // button.
        busy.value = false
    }
}

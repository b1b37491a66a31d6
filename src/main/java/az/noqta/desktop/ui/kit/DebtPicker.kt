/*
 * Two-mode client picker for debt entries. When a guest is selected it shows a card with the name,
 * phone and current debt, plus change and remove buttons. Otherwise it shows a debounced search
 * box backed by DebtOps.search, a list of results you can click, and an inline form for adding a
 * new client. DebtPicker owns only the mode flag and reports every pick or removal through
 * onChange. DebtPickerDialog keeps its own copy of the selection and hands it back when the action
 * button is pressed.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Müştəri seçicisi.
 *
 * İki rejim: SEÇİLİB (kart — ad + nömrə + borc, yanında dəyiş/sil düymələri) və AXTARIR (axtarış
 * sahəsi + yeni müştəri düyməsi + nəticə siyahısı).
 */

/** İki rejimli müştəri seçicisi. [selected] null olanda axtarış, dolu olanda kart açılır. */
@Composable
fun DebtPicker(
    selected: DebtGuest?,
    onChange: (DebtGuest?) -> Unit,
    ops: DebtOps = DebtOps.cloud,
    modifier: Modifier = Modifier,
) {
    // Not keyed on selected, so the flag survives changes to selected. Only the effect below or
    // the callbacks change it.
    var searching by remember { mutableStateOf(selected == null) }
    // Seçim xaricdən ləğv olunanda (selected → null) axtarışa qayıt.
    LaunchedEffect(selected) { if (selected == null) searching = true }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            // After onEdit the search view replaces the card while selected stays unchanged.
            // onChange is called only when a new guest is picked, so cancelling an edit needs no
            // extra state.
            selected != null && !searching -> DebtSelectedCard(
                selected,
                onEdit = { searching = true },
                onRemove = { onChange(null) },
            )
            else -> DebtSearch(ops) { guest ->
                searching = false
                // searching is cleared before onChange. The card then appears as soon as the
                // parent passes the guest back. If the parent keeps selected null, the else branch
                // still shows the search.
                onChange(guest)
            }
        }
    }
}

@Composable
private fun DebtSelectedCard(g: DebtGuest, onEdit: () -> Unit, onRemove: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The buttons wrap below the info column when the card is too narrow to fit both in one row.
    androidx.compose.foundation.layout.FlowRow(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(NQ.softOrange)
            .border(1.dp, (NQ.orange.copy(alpha = 0.45f)), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column stays between 160 and 330 dp, so a long label is cut with an ellipsis
        // instead of pushing the buttons out.
        Column(
            Modifier.widthIn(min = 160.dp, max = 330.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                g.label,
                style = inter(15.sp, FontWeight.Bold, NQ.black),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The phone prefix appears only when both name and phone are non-blank. If either
                // is blank, the line shows just the debt.
                if (g.name.isNotBlank() && g.phone.isNotBlank()) {
                    Text(
                        "${debtPhoneText(g.phone)} · ",
                        maxLines = 1,
                        style = inter(13.sp, color = NQ.text2),
                    )
                }
                // A positive debt is drawn bold red. Zero or a negative debt is drawn semibold in
                // the secondary colour.
                Text(
                    wt("debt_now", moneyAzn(g.debt)),
                    maxLines = 1,
                    style = inter(
                        13.sp,
                        if (g.debt > 0) FontWeight.Bold else FontWeight.SemiBold,
                        if (g.debt > 0) NQ.red else NQ.text2,
                    ),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DButton(wt("debt_change"), onClick = onEdit)
            DButton(wt("debt_remove"), onClick = onRemove)
        }
    }
}

@Composable
private fun DebtSearch(ops: DebtOps, onPick: (DebtGuest) -> Unit) {
    // Coroutines started from this scope, such as the add-client block, are cancelled when
    // DebtSearch leaves the composition.
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var list by remember { mutableStateOf<List<DebtGuest>>(emptyList()) }
    // Bu vəziyyətlər yeni müştəri əlavə edən korutinə də ötürülür.
    val searchErrorState = remember { mutableStateOf<String?>(null) }
    var searchError by searchErrorState
    var loaded by remember { mutableStateOf(false) }

    // Yeni müştəri forması.
    val showNewState = remember { mutableStateOf(false) }
    var showNew by showNewState
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    val newPhoneState = remember { mutableStateOf("") }
    var newPhone by newPhoneState
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    // Incremented on every focus of the input so the effect below reruns even when q has not
    // changed.
    var tick by remember { mutableStateOf(0) }

    // Yazır — 250ms debounce; fokusda (tick) boş sorğu gözləmədən yenidən axtarılır.
    LaunchedEffect(q, tick) {
        // On first run (tick 0, q empty) the code waits delay(0) and then searches. After a focus
        // (tick 1, q empty) it searches at once. Typing "al" waits 250 ms, and each new keystroke
        // restarts the effect, which cancels the pending wait.
        if (tick == 0 || q.isNotEmpty()) {
            delay(if (q.isEmpty()) 0L else 250L)
        }
        // The error is always overwritten, so a success clears the old message. The list is
        // replaced only on a non-null result, so a failed search leaves the previous rows on
        // screen. loaded records that at least one search succeeded.
        val (r, e) = ops.search(q.trim())
        searchError = e
        if (r != null) {
            list = r
            loaded = true
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DInput(
            q,
            { q = it.take(60) },
            Modifier.weight(1f),
            label = wt("debt_search"),
            icon = Icons.Outlined.Search,
            onFocus = { tick++ },
        )
        // The form is pre-filled only when it is being opened, the query is non-blank and both
        // fields are still empty. For example, "050 123-45-67" contains only digits, spaces and
        // dashes, so it goes through AzPhone9.of into newPhone, while "Aysel" becomes newName.
        DButton("+ ${wt("debt_new_client")}", onClick = { showNew = !showNew; if (showNew && q.trim().isNotEmpty() && newName.isEmpty() && newPhone.isEmpty()) {
            val v = q.trim()
            // Rəqəm/işarə yığışıbsa telefon sayırıq, yoxsa ad.
            if (v.all { it.isDigit() || it in "+ ()-" }) newPhone = AzPhone9.of(v) else newName = v
        } })
    }

    // Nəticələr.
    if (list.isNotEmpty()) {
        val shape = RoundedCornerShape(10.dp)
        // Results are capped at 230 dp in height and scroll past that.
        Column(
            Modifier.fillMaxWidth()
                .heightIn(max = 230.dp)
                .clip(shape)
                .border(1.dp, NQ.border, shape)
                .touchVScroll(rememberScrollState()),
        ) {
            // Dividers go only between rows, never above the first one.
            list.forEachIndexed { idx, g ->
                if (idx > 0) HorizontalDivider(color = NQ.border)
                // A click anywhere on the row passes that guest to onPick. DebtPicker then
                // switches to the card.
                Row(
                    Modifier.fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(NQ.white)
                        .clickable { onPick(g) }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            g.label,
                            style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        if (g.name.isNotBlank() && g.phone.isNotBlank()) {
                            Text(
                                debtPhoneText(g.phone),
                                maxLines = 1,
                                style = inter(12.sp, color = NQ.gray),
                            )
                        }
                    }
                    // Uses the same colour and weight rule as the card's debt line.
                    Text(
                        moneyAzn(g.debt),
                        maxLines = 1,
                        style = inter(
                            13.5.sp,
                            if (g.debt > 0) FontWeight.Bold else FontWeight.SemiBold,
                            if (g.debt > 0) NQ.red else NQ.text2,
                        ),
                    )
                }
            }
        }
    } else if (loaded && q.isNotBlank() && searchError == null) {
        // This appears only after a successful load, with a non-blank query and no error. An empty
        // query, a pending first search or a failure therefore shows nothing here.
        Text(
            wt("debt_none_found"),
            style = inter(13.sp, color = NQ.gray),
        )
    }

    // Yeni müştəri forması (giriş altında).
    if (showNew) {
        val fshape = RoundedCornerShape(12.dp)
        androidx.compose.foundation.layout.FlowRow(
            Modifier.fillMaxWidth()
                .clip(fshape)
                .background(NQ.grayLight)
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            // The name is capped at 100 characters. The phone value is passed through unchanged at
            // this level.
            DField(
                wt("debt_name"), newName, { newName = it.take(100) },
                Modifier.width(200.dp),
            )
            DPhoneField(
                wt("debt_phone"), newPhone, { newPhone = it },
                Modifier.width(190.dp),
            )
            // The busy guard stops a second click from launching a duplicate request. Any old
            // error is cleared before the attempt. The launched block receives the state holders
            // rather than their values, so it can update the fields, the busy flag, form
            // visibility and the error after the call finishes.
            DButton(
                wt("debt_add"),
                icon = Icons.Outlined.PersonAdd,
                kind = BtnKind.Primary,
                busy = adding,
                onClick = {
                    if (adding) return@DButton
                    searchError = null
                    adding = true
                    scope.launch(
                        block = DebtPickerDebtSearchClosure4x3x1x1(
                            ops, onPick, newNameState, newPhoneState, addingState, showNewState, searchErrorState,
                        ),
                    )
                },
            )
        }
    }

    // Shown below everything else, whether the error came from a search or from adding a client.
    searchError?.let {
        Text(
            it,
            style = inter(13.sp, color = NQ.red),
        )
    }
}

/** [DebtPicker]-i vərəq (sheet) içində göstərən dialoq. */
@Composable
fun DebtPickerDialog(
    initial: DebtGuest?,
    ops: DebtOps = DebtOps.cloud,
    onDismiss: () -> Unit,
    onDone: (DebtGuest?) -> Unit,
) {
    // Not keyed on initial, so a later change to initial is ignored while the sheet stays
    // composed. Only the action button reports g through onDone, and dismissing drops any changes.
    var g by remember { mutableStateOf(initial) }
    DSheet(
        wt("debt_pick_client"),
        onDismiss = onDismiss,
        onAction = { onDone(g) },
        actionLabel = tr("rc_done"),
        width = 560.dp,
    ) {
        // Picks and removals update only the local g. The caller hears about them when onDone is
        // called.
        DebtPicker(g, { g = it }, ops)
    }
}

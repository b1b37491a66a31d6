/*
 * Lists a branch's miscellaneous income and expense operations for a chosen period and lets the
 * user add one-off and recurring ones. FinOpsScreen requests panel/fin-ops for the branch and
 * period, and that single response feeds the export rows, the article lists and the shift flag
 * passed to the sheets. OpSheet and RecSheet keep their own form state and report back through
 * onDone, where true makes the screen reload. A pending confirmation is held as a title, message
 * and action until the user accepts or dismisses it.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import kotlinx.coroutines.launch

/**
 * Прочие приходы/расходы.
 */

// ── Общие помощники ──────────────────────────────────────────────────────────

internal fun articles(o: JsonObject): List<FinArticle> =
    o.os("articles").map {
        // Each element under "articles" becomes one FinArticle, with fields passed in constructor
        // order: key, kind, name, std, archived, id.
        FinArticle(it.s("key"), it.s("kind"), it.s("name"), it.b("std"), it.b("archived"), it.i("id"))
    }

// Первый пункт — пустой выбор, далее неархивные статьи нужного вида.
internal fun articleOptions(arts: List<FinArticle>, kind: String): List<Pair<String, String>> =
    listOf("" to wt("fin_pick_article")) +
        arts.filter { it.kind == kind && !it.archived }.map { it.key to it.name }

/**
 * Only the exact value "cash" gets the cash label, and every other method value falls back to the
 * bank label.
 */
internal fun methodLabel(m: String): String = if (m == "cash") wt("fin_m_cash") else wt("fin_m_bank")

/**
 * Owns the period, the loaded response and the flags that open the sheets and the confirmation
 * dialog.
 */
@Composable
fun FinOpsScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // The period starts at the this-month preset, and the picker in the actions bar replaces it.
    val period = remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.ThisMonth)) }
    // The current period value is passed as the first argument along with the request, and the
    // returned reload is called after a successful save to fetch the same range again.
    val (state, reload) = rememberLoad(period.value) {
        Api.get(
            "panel/fin-ops",
            mapOf(
                "branch_id" to bid,
                "from" to period.value.fromString,
                "to" to period.value.toString,
            ),
        )
    }
    // d stays null until the response has loaded, and the export button, the new-operation button
    // and both sheets all check it, so none of them reads missing data.
    val d = state.loaded?.obj()
    val showNewOp = remember { mutableStateOf(false) }
    val showNewRec = remember { mutableStateOf(false) }
    // Holds a title, message and action; while it is non-null, the DConfirm at the end of this
    // function is shown.
    val confirm = remember { mutableStateOf<Triple<String, String, () -> Unit>?>(null) }

    DPage(ctx.title, actions = {
        DPeriodPicker(period.value) { period.value = it }
        if (d != null) {
            // The six header labels follow the same order as the six values built for each row
            // below.
            DExportButton(
                "finops",
                listOf(
                    wt("fin_c_day"),
                    wt("fin_c_article"),
                    wt("fin_amount"),
                    wt("fin_c_method"),
                    wt("fin_c_note"),
                    wt("fin_c_by"),
                ),
            ) {
                // Any kind other than "income" gets a leading minus in front of the money2 text,
                // so an expense of 40 exports as "-" followed by money2(40.0), while an income of
                // 40 exports without a sign.
                d.os("ops").map { o ->
                    listOf(
                        finDMY(o.s("day")),
                        o.s("article_name"),
                        (if (o.s("kind") == "income") "" else "-") + money2(o.d("amount")),
                        methodLabel(o.s("method")),
                        o.s("note"),
                        o.s("by"),
                    )
                }
            }
        }
        DButton(wt("fin_new_op"), Icons.Outlined.Add, BtnKind.Primary, d != null) {
            // This only raises the flag; the sheet itself composes only while d is also non-null.
            showNewOp.value = true
        }
    }) {
        // The content given to DLoad receives the scope, reload, confirm and showNewRec, and in
        // this function showNewRec is never set anywhere except through that content.
        DLoad(state, reload, FinOpsScreenFinOpsScreenClosure3x1(scope, reload, confirm, showNewRec))
    }

    if (showNewOp.value && d != null) {
        // The article list is rebuilt from d on every recomposition, and shift_open is passed so
        // the sheet can show a warning when cash is chosen with no open shift.
        OpSheet(bid, articles(d), d.b("shift_open")) { saved ->
            showNewOp.value = false
            // A cancelled sheet only closes; a saved one also triggers a reload so the list shows
            // the new entry.
            if (saved) reload()
        }
    }
    if (showNewRec.value && d != null) {
        RecSheet(bid, articles(d)) { saved ->
            showNewRec.value = false
            if (saved) reload()
        }
    }
    // Both dismissing and confirming clear confirm; on confirm it is cleared before act() runs, so
    // the dialog is gone whichever way act proceeds.
    confirm.value?.let { (t, m, act) ->
        DConfirm(t, m, wt("fin_delete"), true, { confirm.value = null }) {
            confirm.value = null
            act()
        }
    }
}

/**
 * Standard articles get a gray chip with no icon, while custom ones get a teal chip with a toggle
 * icon. For an archived article the name is faint and struck through, and the icon is Undo with
 * the restore label; otherwise it is Close with the archive label. onToggle alone decides what a
 * click does.
 */
@Composable
internal fun ArticleChip(a: FinArticle, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (a.std) NQ.grayLight else NQ.teal50)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            a.name,
            style = inter(
                12.5.sp,
                FontWeight.Medium,
                if (a.archived) NQ.faint else NQ.text2,
            ).copy(
                textDecoration = if (a.archived) TextDecoration.LineThrough else null,
            ),
        )
        if (!a.std) {
            Icon(
                if (a.archived) Icons.AutoMirrored.Outlined.Undo else Icons.Outlined.Close,
                if (a.archived) wt("fin_a_restore") else wt("fin_a_archive"),
                modifier = Modifier
                    .size(14.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .clickable(onClick = onToggle)
                    .pointerHoverIcon(PointerIcon.Hand),
                tint = NQ.gray,
            )
        }
    }
}

// ── Операция ─────────────────────────────────────────────────────────────────

@Composable
private fun OpSheet(
    branchId: Int,
    arts: List<FinArticle>,
    shiftOpen: Boolean,
    onDone: (Boolean) -> Unit,
) {
    // All form state is remembered, so it is lost once the sheet leaves composition after onDone
    // hides it; each new sheet starts as an expense paid by bank, dated today.
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("expense") }
    val article = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val day = remember { mutableStateOf(DDate.today()) }
    val method = remember { mutableStateOf("bank") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    DSheet(
        wt("fin_new_op"), {
            onDone(false)
        }, {
            // busy is set and the previous error cleared before launching, and the launched block
            // receives the whole form state together with busy, error and onDone.
            busy.value = true; error.value = null
            scope.launch(
                block = FinOpsScreenOpSheetClosure2x1x1(
                    branchId, onDone, kind, article, amount, day, method, note, busy, error,
                ),
            )
        }, wt("fin_save_op"),
        busy = busy.value,
        error = error.value,
    ) {
        // Changing the kind clears the chosen article, because the picker options are filtered by
        // kind and the old key would not be among them.
        FinSeg(listOf("expense" to wt("fin_k_expense"), "income" to wt("fin_k_income")), kind.value) {
            kind.value = it
            article.value = ""
        }
        DPicker(
            wt("fin_c_article"),
            articleOptions(arts, kind.value),
            article.value,
            { article.value = it },
            Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(
                wt("fin_amount"),
                amount.value,
                { amount.value = it },
                placeholder = "0.00",
                isNumber = true,
                modifier = Modifier.width(150.dp),
            )
            // The method and day slots are each built from both the method and day states.
            FinLabeled(wt("fin_c_method"), content = FinOpsScreenOpSheetClosure3x3x2(method, day))
            FinLabeled(wt("fin_c_day"), content = FinOpsScreenOpSheetClosure3x3x3(method, day))
        }
        // Each edit keeps only the first 200 characters, so longer pasted text is cut at that
        // length.
        DField(
            wt("fin_c_note"),
            note.value,
            { note.value = it.take(200) },
            placeholder = wt("fin_note_ph"),
            modifier = Modifier.fillMaxWidth(),
        )
        // Cash with an open shift shows the cash hint, cash without an open shift shows the
        // no-shift notice, and bank shows the bank hint.
        DNotice(
            if (method.value ==
                "cash"
            ) {
                if (shiftOpen) wt("fin_cash_hint") else wt("fin_no_shift")
            } else {
                wt("fin_bank_hint")
            },
            false,
        )
    }
}

// ── Регулярная операция ──────────────────────────────────────────────────────

@Composable
private fun RecSheet(
    branchId: Int,
    arts: List<FinArticle>,
    onDone: (Boolean) -> Unit,
) {
    // Same form as OpSheet but without a method or date, and day here is a day-of-month number
    // that starts at 1.
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("expense") }
    val article = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val day = remember { mutableStateOf(1) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    DSheet(
        wt("fin_rec_add"), {
            onDone(false)
        }, {
            // As in OpSheet, busy is raised and the error cleared before the launched block
            // receives the form state, busy, error and onDone.
            busy.value = true; error.value = null
            scope.launch(
                block = FinOpsScreenRecSheetClosure2x1x1(
                    branchId, onDone, kind, article, amount, day, note, busy, error,
                ),
            )
        }, wt("fin_rec_add"),
        busy = busy.value,
        error = error.value,
    ) {
        Text(wt("fin_rec_hint"), style = inter(12.5.sp, color = NQ.gray))
        FinSeg(listOf("expense" to wt("fin_k_expense"), "income" to wt("fin_k_income")), kind.value) {
            // The article is cleared on a kind change for the same reason as in OpSheet, since the
            // options depend on kind.
            kind.value = it
            article.value = ""
        }
        DPicker(
            wt("fin_c_article"),
            articleOptions(arts, kind.value),
            article.value,
            { article.value = it },
            Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(
                wt("fin_amount"),
                amount.value,
                { amount.value = it },
                placeholder = "0.00",
                isNumber = true,
                modifier = Modifier.width(150.dp),
            )
            // Options run from 1 to 28 with the number itself as the value, and each of those days
            // exists in every month, February included.
            DPicker(
                wt("fin_rec_day_label"),
                (1..28).map { it to "$it" },
                day.value,
                { day.value = it },
                width = 120.dp,
            )
        }
        // The note is limited to 200 characters here as well, in the same way as the one-off form.
        DField(
            wt("fin_c_note"),
            note.value,
            { note.value = it.take(200) },
            placeholder = wt("fin_note_ph"),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

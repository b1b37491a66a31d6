/*
 * Shows a POS picker for clothing: first a searchable list of models, then, for the opened model,
 * a colour-by-size grid whose sellable cells can be picked. ClothingPickerDialog loads the models
 * for a branch, or uses a preloaded list instead. It keeps the query, the opened model and a
 * reload counter as remembered state, and shows either the ModelRow list or the ModelGrid
 * depending on whether a model is open. The sellable predicate, called with a cell's menuId,
 * decides which grid cells become CellButtons, and onPick receives the chosen cell. ShopHoldDialog
 * separately lets the user pick a day count from HOLD_DAYS and passes it to onOk.
 */
package az.noqta.desktop.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchHScroll

/**
 * Mağaza — POS-də geyim üçün model seçimi: model siyahısı, axtarış və
 * ölçü × rəng şəbəkəsindən satıla bilən hüceyrənin seçilməsi.
 */

/** ShopHoldDialog-da seçilə bilən saxlama müddətləri (gün). */
val HOLD_DAYS = listOf(1, 2, 3, 7)

/**
 * This only forwards the click, so the caller decides when ClothingPickerDialog is shown.
 */
@Composable
fun ClothingPickButton(onClick: () -> Unit) {
    DButton(
        wt("shop_mx_pick_btn"),
        Icons.Outlined.Checkroom, BtnKind.Teal, onClick = onClick,
    )
}

@Composable
fun ClothingPickerDialog(
    branchId: Int?,
    sellable: (String) -> Boolean,
    onPick: (ClothCell) -> Unit,
    onDismiss: () -> Unit,
    preload: List<ClothModel>? = null,
) {
    // The language is read on every recomposition and passed to filtering and titles, so search
    // and labels follow the current language.
    val lang = I18n.lang
    // Null here means "still loading". Starting from preload lets a supplied list appear without a
    // spinner, though preload is read only when this state is first created.
    var models by remember { mutableStateOf<List<ClothModel>?>(preload) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<ClothModel?>(null) }
    // This counter is used only as an effect key, so incrementing it restarts the load.
    var reload by remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }

    // The effect reruns whenever branchId or reload changes. Clearing error first hides the
    // previous message while a retry runs.
    LaunchedEffect(branchId, reload) {
        error = null
        // With a preload, nothing is fetched, so models keeps the preloaded list and error stays
        // null.
        if (preload != null) return@LaunchedEffect // önyükləmə verilib
        // With no branch, the empty list leads to the "none" text rather than an endless spinner.
        if (branchId == null) { models = emptyList(); return@LaunchedEffect }
        Clothing.load(branchId)
            .onSuccess { models = it }
            .onFailure {
                // The exception message is used unless it is null or blank, so a message of ""
                // falls back to the translated text. Setting models to empty stops the spinner.
                error = it.message?.ifBlank { null } ?: tr("desk_shop_cl_load_failed")
                models = emptyList()
            }
    }

    // The opened model is copied into a local so the header action and the body see the same model
    // within one composition, and so it smart-casts.
    val m = open
    // The back button in the header appears only while a model is open. Clearing open returns to
    // the list and keeps the query.
    SDialog(
        title = wt("shop_mx_pick_title"),
        onDismiss = onDismiss,
        width = 720.dp,
        error = error,
        headAction = {
            if (m != null) DButton(wt("shop_mx_search"), Icons.Outlined.ArrowBack) { open = null }
        },
    ) {
        if (m == null) {
            // Newlines are stripped and input is capped at 60 characters, so a pasted "ab\ncd"
            // becomes "abcd". Pressing Enter opens a model only when the filter yields exactly
            // one. Zero or several matches, or models still null, leave the list as it is.
            DInput(
                value = query,
                onChange = { query = it.replace("\n", "").take(60) },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                placeholder = wt("shop_mx_search"),
                leading = Icons.Outlined.Search,
                onSubmit = { models?.let { Clothing.filter(it, query, lang).singleOrNull()?.let { s -> open = s } } },
            )
            val all = models
            // The order of these branches matters. Null is checked before error, and error before
            // empty, so a failed load (models set to empty) shows the retry button instead of the
            // "none" text.
            when {
                all == null -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = NQ.tealDark)
                }
                // Setting models to null brings back the spinner, and bumping reload reruns the
                // loading effect.
                error != null -> DButton(tr("desk_shop_cl_retry"), onClick = { models = null; reload += 1 })
                all.isEmpty() -> Text(
                    tr("desk_shop_cl_none"),
                    style = inter(13.sp, color = NQ.gray),
                )
                else -> {
                    val rows = Clothing.filter(all, query, lang)
                    // The not-found text is shown above the Column, which is still composed but
                    // has no rows.
                    if (rows.isEmpty()) Text(
                        tr("desk_shop_cl_not_found"),
                        style = inter(13.sp, color = NQ.gray),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        rows.forEach { x -> ModelRow(x, lang) { open = x } }
                    }
                }
            }
            LaunchedEffect(Unit, ClothingPickerClothingPickerDialogClosure3x6x1(focus))
        } else {
            Text(m.title(lang), style = inter(15.sp, FontWeight.Bold, NQ.black))
            // The grid receives sellable and onPick unchanged, so picking a cell goes straight to
            // the caller.
            ModelGrid(m, sellable, onPick)
        }
    }
}

@Composable
private fun ModelRow(m: ClothModel, lang: String, onClick: () -> Unit) {
    val sh = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().clip(sh).background(NQ.white)
            .border(1.dp, NQ.border, sh)
            .clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(m.title(lang), modifier = Modifier.weight(1f),
            style = inter(13.5.sp, FontWeight.SemiBold, NQ.black),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            "${Clothing.qtyText(m.stock)} ${wt("shop_mx_in_stock")}",
            style = inter(12.sp, color = NQ.gray), maxLines = 1,
        )
    }
}

@Composable
private fun ModelGrid(m: ClothModel, sellable: (String) -> Boolean, onPick: (ClothCell) -> Unit) {
    val g = m.grid()
    val colW = 78.dp
    val headW = 120.dp
    Row(touchHScroll(Modifier.fillMaxWidth(), rememberScrollState())) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Spacer(Modifier.width(headW))
                // A blank size is shown as a dash so the column still has a header.
                g.sizes.forEach { s ->
                    Text(s.ifBlank { "—" }, modifier = Modifier.width(colW),
                        style = inter(12.sp, FontWeight.SemiBold, NQ.gray),
                        textAlign = TextAlign.Center, maxLines = 1)
                }
            }
            g.colors.forEach { c ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.ifBlank { "—" }, modifier = Modifier.width(headW),
                        style = inter(13.sp, FontWeight.SemiBold, NQ.text2),
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A cell's label is its size, or else its colour, or else a dash. For example,
                    // size "" with colour "Red" gives the label "Red".
                    g.sizes.forEach { s ->
                        val cell = g.cell(c, s)
                        // A missing cell or one the caller does not allow becomes an inert
                        // placeholder of the same size, which keeps the columns aligned.
                        if (cell == null || !sellable(cell.menuId)) {
                            Box(Modifier.size(colW, 52.dp), contentAlignment = Alignment.Center) {
                                Text("—", style = inter(13.sp, color = NQ.faint))
                            }
                        } else CellButton(cell, s.ifBlank { c.ifBlank { "—" } }, colW) { onPick(cell) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CellButton(cell: ClothCell, label: String, w: Dp, onClick: () -> Unit) {
    val out = cell.out
    val sh = RoundedCornerShape(10.dp)
    Column(
        Modifier.size(w, 52.dp).clip(sh)
            .background(if (out) NQ.bg else NQ.teal50)
            .border(1.dp, if (out) NQ.border else NQ.teal100, sh)
            .clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand)
            .alpha(if (out) 0.55f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(label, style = inter(14.sp, FontWeight.Bold, if (out) NQ.gray else NQ.tealText),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            if (out) wt("shop_mx_out") else Clothing.qtyText(cell.qty),
            style = inter(11.5.sp, color = if (out) NQ.faint else NQ.tealText),
            maxLines = 1,
        )
    }
}

/**
 * Saxlama müddətinin gün sayını seçmək üçün dialoq.
 */
@Composable
fun ShopHoldDialog(onOk: (Int) -> Unit, onDismiss: () -> Unit) {
    // The selection starts at 1, the first HOLD_DAYS entry, and lasts as long as the dialog stays
    // composed.
    var days by remember { mutableStateOf(1) }
    SDialog(
        title = wt("shop_hold_title"),
        onDismiss = onDismiss,
        okLabel = wt("shop_hold_btn"),
        onOk = { onOk(days) },
        width = 480.dp,
    ) {
        Text(wt("shop_hold_hint"), style = inter(12.5.sp, color = NQ.text2))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected choice is drawn Teal and the others Secondary. Tapping a choice only
            // changes days, and the value is passed on when OK is pressed.
            HOLD_DAYS.forEach { d ->
                DButton(
                    wt("shop_hold_days", d),
                    kind = if (d == days) BtnKind.Teal else BtnKind.Secondary,
                    onClick = { days = d },
                )
            }
        }
    }
}

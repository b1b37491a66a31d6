/*
 * Renders the promo code list inside a column: a heading, an empty-state hint, a table of single
 * codes, and one summary row per batch name. Row and menu actions mostly write into shared
 * MutableState holders rather than acting themselves: deleting receives the target of a delete
 * request and shownBatch receives a batch's code list, for whatever reads those values to react
 * to. Pause and resume go through promoCodesToggle with the coroutine scope and the loaded state,
 * and term text is built from the category list in cats.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable ColumnScope lambda type so an instance can be passed as column
 * content; singles fill the table, while all is scanned for each batch's members.
 */
internal class PromoCodesScreenPromoCodesScreenClosure3x2x1x1(
    private val singles: List<PCode>,
    private val batchNames: List<String>,
    private val scope: CoroutineScope,
    private val cats: MutableState<List<JsonObject>>,
    private val info: MutableState<MktPanelInfo?>,
    private val state: MutableState<Loadable<List<PCode>>>,
    private val deleting: MutableState<Pair<Int?, String?>?>,
    private val all: List<PCode>,
    private val shownBatch: MutableState<Pair<String, List<String>>?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        MktH(wt("pc_list"))
        // The hint appears only when both lists are empty; with batches but no singles, neither
        // the hint nor the table is drawn.
        if (singles.isEmpty() && batchNames.isEmpty()) MktHint(wt("pc_none"))
        if (singles.isNotEmpty()) {
            val codeCol = MktCol<PCode>(
                wt("pc_code"),
                1.1f,
                sort = { it.code },
                cell = { Text(it.code) },
            )
            // No sort lambda is given here, unlike the numeric columns.
            val termsCol = MktCol<PCode>(
                wt("pc_terms"),
                2.6f,
                cell = PromoCodesScreenPromoCodesScreenClosure3x2x1x1x2(cats),
            )
            val usesCol = MktCol<PCode>(
                wt("pc_uses"),
                0.8f,
                right = true,
                sort = { it.uses },
                cell = { Text(it.uses.toString()) },
            )
            val revenueCol = MktCol<PCode>(
                wt("pc_revenue"),
                0.9f,
                right = true,
                sort = { it.revenue },
                cell = { Text(it.revenue.toString()) },
            )
            val discountCol = MktCol<PCode>(
                wt("pc_discount_given"),
                0.9f,
                right = true,
                sort = { it.discountGiven },
                cell = { Text(it.discountGiven.toString()) },
            )
            val guestsCol = MktCol<PCode>(
                wt("pc_new_guests"),
                0.8f,
                right = true,
                sort = { it.newGuests },
                cell = { Text(it.newGuests.toString()) },
            )
            // The header text is empty; its cells get the same scope and shared states as the row
            // menu so their actions affect the same data.
            val actionsCol = MktCol<PCode>(
                "",
                1.1f,
                right = true,
                cell = PromoCodesScreenPromoCodesScreenClosure3x2x1x1x7(scope, info, cats, state, deleting),
            )
            // List order sets the left-to-right column order.
            val columns = listOf(codeCol, termsCol, usesCol, revenueCol, discountCol, guestsCol, actionsCol)
            MktTable(
                singles,
                columns,
                -1,
                menu = { c: PCode ->
                    buildList {
                        // Link and coupon actions need a panel subdomain
                        if (info.value?.subdomain != null) {
                            add(menuItem(wt("pc_link"), { Mkt.copy(promoCodesLink(info, c)) }))
                            add(menuItem(wt("pc_coupon"), { promoCodesCoupon(info, cats, c) }))
                        }
                        add(menuItem(if (c.active) wt("pc_pause") else wt("pc_resume"), { promoCodesToggle(scope, state, c) }))
                        // deleting holds an (id, batch) pair: a single code sets the id with a
                        // null batch, while the batch button below sets a null id with the batch
                        // name.
                        add(menuItem(wt("promo_delete_btn"), { deleting.value = c.id to null }))
                    }
                },
            )
        }
        for (b in batchNames) {
            // Membership needs both oneTime and a matching batch, so codes that share the name but
            // are not one-time are left out of the count and the list.
            val codes = all.filter { it.oneTime && it.batch == b }
            // A code counts as used once it has any use; for example 10 codes with 3 used pass 3
            // and 10 to pc_batch_used.
            val used = codes.count { it.uses > 0 }
            HorizontalDivider(color = NQ.border)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    b,
                    style = inter(13.sp, FontWeight.Bold, NQ.black),
                )
                val code = codes.firstOrNull()
                // Terms are taken from the first code only; if no code matched, the terms part is
                // an empty string.
                val terms = code?.let { promoCodesTerms(cats, it) } ?: ""
                Text(
                    text = "\u00b7 " + terms + " \u00b7 " + wt("pc_batch_used", used, codes.size),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = inter(12.5.sp, color = NQ.gray),
                )
                DButton(
                    text = wt("pc_show_codes"),
                    icon = Icons.AutoMirrored.Outlined.FormatListBulleted,
                    onClick = {
                        // Used codes are marked with a check
                        shownBatch.value = b to codes.map { it.code + if (it.uses > 0) " \u2713" else "" }
                    },
                )
                DButton(
                    text = wt("pc_delete_batch"),
                    icon = Icons.Outlined.Delete,
                    kind = BtnKind.Danger,
                    onClick = { deleting.value = null to b },
                )
            }
        }
    }
}

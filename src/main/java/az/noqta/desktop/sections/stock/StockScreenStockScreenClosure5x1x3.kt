/*
 * Renders the body of the stock section: a category bar, then a spinner, an error with retry, an
 * empty-state message or a bordered table of rows grouped by category, chosen by the load state of
 * model.rows. The caller passes rows already filtered, plus two mutable states that this code only
 * writes. The category bar puts its confirmation request into confirm, and each row's receive,
 * adjust or move action puts a StockSheet for that row into sheet, so the enclosing screen reacts
 * by reading those states.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a lambda with a ColumnScope receiver, so the caller must invoke it inside a Column.
 */
internal fun StockScreenStockScreenClosure5x1x3(
    model: StockModel,
    filtered: List<SStockRow>,
    scope: CoroutineScope,
    confirm: MutableState<SConfirmReq?>,
    sheet: MutableState<StockSheet?>,
): @Composable ColumnScope.() -> Unit = {
    StockCatBar(model, filtered) { confirm.value = it }

    when (val s = model.rows) {
        is Loadable.Loading -> Box(
            Modifier
                .fillMaxWidth()
                .height(80.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = NQ.tealDark) }
        is Loadable.Failed -> DError(s.message) {
            // Each retry launches a new coroutine in the caller's scope, with a block built from
            // model.
            scope.launch(block = StockScreenStockScreenClosure5x1x3x3x1x1(model))
        }
        // Nothing in the list belongs to the selected category
        is Loadable.Loaded -> if (filtered.none { model.catFilter == "all" || it.catId.toString() == model.catFilter }) {
            // With catFilter "all", any non-empty list skips this message. Otherwise a row counts
            // only if its catId as a string equals catFilter: with filter "3" and rows in
            // categories 1 and 2, the message shows. An empty list always shows it.
            Text(
                text = wt("stock_none_yet"),
                style = inter(13.sp, color = NQ.gray),
                modifier = Modifier.padding(vertical = 8.dp),
            )
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(8.dp)),
            ) {
                // Weights 1, 0.7 and 1.3 sum to 3, so the ingredient header gets a third of the
                // width, quantity about 23 percent, and the rest is left blank.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(NQ.grayLight)
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    STh(wt("stock_col_ingredient"), Modifier.weight(1f))
                    STh(wt("stock_col_qty"), Modifier.weight(0.7f), end = true)
                    Spacer(Modifier.weight(1.3f))
                }
                for ((heading, rows) in stockCatGroups(filtered, model.cats, model.catFilter)) {
                    // A null heading draws that group's rows without a heading strip.
                    if (heading != null) {
                        Text(
                            heading,
                            style = inter(12.5.sp, FontWeight.Bold, NQ.tealText),
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(NQ.teal50)
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        )
                    }
                    for (r in rows) {
                        // Each callback captures its own r, so the sheet that opens refers to the
                        // row that was tapped.
                        StockRowView(
                            r,
                            model,
                            onReceive = { sheet.value = StockSheet.Receive(r) },
                            onAdjust = { sheet.value = StockSheet.Adjust(r) },
                            onMove = { sheet.value = StockSheet.Move(r) },
                        )
                        // A divider follows every row, including the last one in each group.
                        HorizontalDivider(color = NQ.border)
                    }
                }
            }
        }
    }
}

/*
 * Builds the banquet combo picker. BanquetCombo holds the pure rules for naming, summing,
 * validating and encoding a combo, and BanquetComboDialog is the Compose sheet that uses them. The
 * dialog keeps chosen counts in a snapshot map keyed by dish id and filters the dish list by
 * search text, category chip and the selected-only box. It also shows the running portion count
 * and menu sum. On confirm it takes the picks in dish-list order, rounds the typed price to cents
 * and runs check, then either sets error to wt of the returned key or passes items and price to
 * onOk.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.touchHScroll
import az.noqta.desktop.ui.kit.touchScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.composed


/**
 * Banket kombo-konstruktor qaydaları. Yan-təsirsiz.
 */
@StabilityInferred(parameters = 1)
object BanquetCombo {

    const val MAX_QTY = 99
    const val MAX_ITEMS = 60
    /**
     * check accepts a price only in the range above 0.0 up to and including this value.
     */
    const val MAX_PRICE = 99_999.0

    /** Hər seçim üçün mətn: `2× Xarçu`, say 1 olanda yalnız ad. */
    fun parts(items: List<Pair<Int, Int>>, nameOf: (Int) -> String): List<String> =
        items.map { (id, n) -> (if (n > 1) "$n× " else "") + nameOf(id) }

    /**
     * Pair order is kept. For example, combo "Set" with items [(3,2),(5,1)] gives "Set: 2× " plus
     * the name of 3, then ", " plus the name of 5, because a count of 1 drops its prefix.
     */
    fun title(combo: String, items: List<Pair<Int, Int>>, nameOf: (Int) -> String): String =
        combo + ": " + parts(items, nameOf).joinToString(", ")

    /** Menyu qiymətləri cəmi, 2 onluğa yuvarlaq. */
    fun menuSum(items: List<Pair<Int, Int>>, priceOf: (Int) -> Double): Double =
        Math.round(items.sumOf { (id, n) -> priceOf(id) * n } * 100) / 100.0

    /** Sifariş xətti: kombo, seçimlər, qiymət və say. */
    fun line(comboId: Int, items: List<Pair<Int, Int>>, price: Double, qty: Int): Map<String, Any> =
        mapOf(
            "combo_id" to comboId,
            "banquet" to 1,
            "items" to items.map { (id, n) -> mapOf("id" to id, "qty" to n) },
            "price" to price,
            "qty" to qty,
        )

    /** Ancaq yeməyi olan kateqoriyalar. */
    fun cats(all: List<BqCat>, dishes: List<BqDish>): List<BqCat> =
        all.filter { c -> dishes.any { it.categoryId == c.id } }

    /** Xəta varsa i18n açarı, yoxdursa `null`. */
    fun check(items: List<Pair<Int, Int>>, price: Double?): String? = when {
        // The empty selection is tested first, so an empty list reports banquet_need_items even
        // when the price is also invalid.
        items.isEmpty() -> "banquet_need_items"
        // null stands for price text that did not parse. Worked bounds: 0.0 fails, 99999.0 passes,
        // 99999.01 fails.
        price == null || price <= 0.0 || price > MAX_PRICE -> "banquet_need_price"
        else -> null
    }
}


/**
 * Prefills from prevItems and prevPrice when given. onOk runs only after check returns null.
 */
@Composable
internal fun BanquetComboDialog(
    title: String,
    dishes: List<BqDish>,
    cats: List<BqCat>,
    defaultPrice: Double,
    prevItems: List<Pair<Int, Int>>? = null,
    prevPrice: Double? = null,
    onCancel: () -> Unit,
    onOk: (items: List<Pair<Int, Int>>, price: Double) -> Unit,
) {
    // Keyed on dishes so the id set follows the current menu. It is used only to drop previous
    // picks whose dish no longer exists.
    val known = remember(dishes) { dishes.map { it.id }.toSet() }
    // Built once without keys, so later changes to prevItems do not refill it. Entries with n ≤ 0
    // are skipped and counts over 99 become 99. A repeated id keeps the last value put.
    val qty = remember {
        mutableStateMapOf<Int, Int>().apply {
            prevItems?.forEach { (id, n) -> if (id in known && n > 0) put(id, minOf(99, n)) }
        }
    }
    // The starting price is prevPrice if positive, otherwise defaultPrice if positive, otherwise
    // 0.0. Text equal to "0" is blanked so the field starts empty.
    var priceText by remember {
        mutableStateOf(
            numText(prevPrice?.takeIf { it > 0 } ?: defaultPrice.takeIf { it > 0 } ?: 0.0)
                .let { if (it == "0") "" else it },
        )
    }
    var query by remember { mutableStateOf("") }
    // An empty string means all categories. Any other value is a category id that is compared with
    // each dish's categoryId.
    var cat by remember { mutableStateOf("") }
    var onlySel by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val shownCats = remember(cats, dishes) { BanquetCombo.cats(cats, dishes) }
    val priceOf = remember(dishes) { dishes.associate { it.id to it.price } }
    // Recomputed on every recomposition from qty. A dish id missing from priceOf counts as 0.0.
    // For example, two dishes at 4.50 plus one at 3.00 gives 3 portions and a sum of 12.0.
    val portions = qty.values.sum()
    val menuSum = BanquetCombo.menuSum(qty.map { it.key to it.value }) { priceOf[it] ?: 0.0 }

    // Iterates dishes, not qty, so the result follows menu order and leaves out ids absent from
    // dishes. The !! runs only for ids the filter saw with a positive count.
    fun picked(): List<Pair<Int, Int>> = dishes.filter { (qty[it.id] ?: 0) > 0 }.map { it.id to qty[it.id]!! }
    // Clamps to 0..99 and removes the key at zero, so qty only ever holds positive counts, which
    // onlySel and picked rely on. For example, n = 100 stores 99.
    fun setQty(id: Int, n: Int) { val v = n.coerceIn(0, 99); if (v == 0) qty.remove(id) else qty[id] = v; error = null }

    // The price is rounded before check, so input such as 0.004 becomes 0.0 and is rejected. p!!
    // is reached only when check returned null, which requires a non-null price.
    DSheet(
        title = title,
        onDismiss = onCancel,
        onConfirm = {
            val items = picked()
            // price rounded to cents
            val p = num(priceText)?.let { Math.round(it * 100) / 100.0 }
            val bad = BanquetCombo.check(items, p)
            if (bad != null) error = wt(bad) else onOk(items, p!!)
        },
        confirmLabel = wt("new_order_add_btn"),
        width = 640.dp,
        errorText = error,
    ) {
        PosHint(wt("banquet_dialog_hint"))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Search text is cut to its first 60 characters on each edit.
            DInput(
                value = query,
                onValueChange = { query = it.take(60) },
                modifier = Modifier.weight(1f).testTag("bq-search"),
                placeholder = wt("banquet_search_ph"),
                icon = Icons.Outlined.Search,
            )
            DCheck(label = wt("banquet_only_selected"), checked = onlySel, onCheckedChange = { onlySel = it })
        }

        // The chip row appears only when at least two categories have dishes. Its first chip
        // resets cat to "".
        if (shownCats.size >= 2) {
            Row(
                modifier = Modifier.fillMaxWidth().touchHScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PosChoice(wt("banquet_all_items"), cat == "") { cat = "" }
                shownCats.forEach { c -> PosChoice(c.name, cat == c.id) { cat = c.id } }
            }
        }

        // A dish is shown only if all three filters pass. The trimmed query matches any of its
        // titles, ignoring case.
        val q = query.trim()
        val shown = dishes.filter { d ->
            (!onlySel || (qty[d.id] ?: 0) > 0) &&
                (cat == "" || d.categoryId == cat) &&
                (q.isEmpty() || d.titles.any { it.contains(q, ignoreCase = true) })
        }
        val listState = rememberLazyListState()
        Box(
            Modifier.fillMaxWidth().height(340.dp)
                .clip(RoundedCornerShape(10.dp)).background(NQ.grayLight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The dash is drawn inside the same box as the list, so it shows through when no dish
            // passes the filters.
            if (shown.isEmpty()) {
                Text("—", Modifier.align(Alignment.Center), style = inter(14.sp, color = NQ.gray))
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().touchScroll(listState),
                state = listState,
                contentPadding = PaddingValues(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying rows by dish id keeps each row's state tied to its dish while filters
                // change which rows are present.
                items(shown, key = { it.id }) { d ->
                    val n = qty[d.id] ?: 0
                    // Tapping anywhere on the row adds one, the same as "+". Picked rows keep the
                    // light primary colour even on hover.
                    Row(
                        Modifier.fillMaxWidth()
                            .handleHover(
                                background = if (n > 0) NQ.primaryLight else NQ.white,
                                hoverBackground = if (n > 0) NQ.primaryLight else NQ.grayLight,
                            )
                            .clickable { setQty(d.id, n + 1) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(d.titles.joinToString(" / "), Modifier.weight(1f), style = inter(14.sp, color = NQ.text))
                        Spacer(Modifier.width(8.dp))
                        Text(moneyAzn(d.price), style = numStyle(13.sp, color = NQ.text2))
                        Spacer(Modifier.width(10.dp))
                        // Enabled only when n > 0. At n = 1 it sets 0, which removes the dish from
                        // qty.
                        Box(
                            Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))
                                .background(if (n > 0) NQ.danger else NQ.grayLight)
                                .clickable(enabled = n > 0) { setQty(d.id, n - 1) },
                            contentAlignment = Alignment.Center,
                        ) { Text("−", style = inter(16.sp, FontWeight.SemiBold, if (n > 0) Color.White else NQ.gray)) }
                        Text(
                            n.toString(),
                            Modifier.width(34.dp).testTag("bqq-${d.id}"),
                            textAlign = TextAlign.Center,
                            style = numStyle(15.sp, FontWeight.SemiBold, if (n > 0) NQ.primary else NQ.gray),
                        )
                        // Always enabled. At 99 the clamp keeps the count at 99.
                        Box(
                            Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)).background(NQ.grayLight)
                                .testTag("bqq-inc-${d.id}")
                                .clickable { setQty(d.id, n + 1) },
                            contentAlignment = Alignment.Center,
                        ) { Text("+", style = inter(16.sp, FontWeight.SemiBold, NQ.primary)) }
                    }
                }
            }
            VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(2.dp))
        }

        Text(
            "${wt("banquet_selected", portions)} · ${wt("banquet_menu_sum")} ${moneyAzn(menuSum)}",
            Modifier.testTag("bq-sum"),
            style = inter(13.sp, FontWeight.Medium, NQ.text2),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Every price edit clears the shown error, the same as a quantity change.
            DField(
                label = wt("banquet_price_input"),
                value = priceText,
                onValueChange = { v -> priceText = decimalFilter(v, 9); error = null },
                modifier = Modifier.weight(1f).testTag("bq-price"),
                numeric = true,
            )
            // Copies the menu sum into the price field only when it is above zero. With nothing
            // picked the field is left unchanged.
            DButton(wt("banquet_use_menu_sum"), modifier = Modifier.testTag("bq-use-sum")) {
                if (menuSum > 0) { priceText = fmt2(menuSum); error = null }
            }
        }
    }
}

/** Sets a dish's count in [qty] (0..99; zero removes it) and clears the shown error. */
internal fun setQty(qty: SnapshotStateMap<Int, Int>, error: MutableState<String?>, id: Int, n: Int) {
    // Same rule as the dialog's local setQty. For example, n = -3 becomes 0 and removes the entry,
    // and n = 150 stores 99.
    val v = n.coerceIn(0, 99)
    if (v == 0) qty.remove(id) else qty[id] = v
    error.value = null
}

/** A row background that turns [hoverBackground] while the pointer is over it. */
internal fun Modifier.handleHover(background: Color, hoverBackground: Color): Modifier = composed {
    // composed gives each modified row its own remembered source, so hover state is tracked per
    // row.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    hoverable(source).background(if (hovered) hoverBackground else background)
}

/** Figures in a fixed-width face, so counts and prices line up in columns. */
internal fun numStyle(size: TextUnit, weight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified): TextStyle =
    TextStyle(fontSize = size, fontWeight = weight, color = color, fontFamily = FontFamily.Monospace)

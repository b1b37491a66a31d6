package az.noqta.desktop.sections.pos

import com.google.gson.Gson
import java.util.Locale

/** Void reasons offered when cancelling an order. Each entry pairs a reason
 *  with its stock-policy label key. */
val VOID_REASONS: List<Pair<String, String>> = listOf(
  "guest_left" to "order_void_stock_kept",
  "on_house" to "order_void_stock_kept",
  "mistake" to "order_void_stock_back",
)

/** Pick the name for [lang], falling back: lang → az → en → ru. */
fun pickName(lang: String, az: String?, en: String?, ru: String?): String =
  when (lang) {
    "ru" -> ru?.takeIf { it.isNotBlank() }
    "en" -> en?.takeIf { it.isNotBlank() }
    else -> null
  } ?: az?.takeIf { it.isNotBlank() } ?: en?.takeIf { it.isNotBlank() } ?: ru ?: ""

/** Names in [tables] that no open order currently holds. Open means a status
 *  other than "done" (void and unpaid bills still occupy). */
fun freeTableNames(tables: List<String>, open: List<Pair<String, String>>): List<String> {
  // A blank status counts as "new" and so still occupies its table. Both sides are trimmed, so "
  // T1" and "T1" match.
  val busy = open
    .filter { it.second.ifBlank { "new" } != "done" }
    .map { it.first.trim() }
    .toSet()
  // Blank table names are dropped from the result and never offered.
  return tables
    .map { it.trim() }
    .filter { it.isNotEmpty() && it !in busy }
}

/** Whole-order discount from a dialog kind + value: percent of goods (capped
 *  at 100%) or a fixed amount capped at the goods total. */
fun newOrderDiscount(goods: Double, kind: String, value: Double): Double =
  if (value <= 0) 0.0
  else if (kind == "pct") Math.round(goods * minOf(value, 100.0)) / 100.0
  else minOf(value, goods)

/** Next kitchen stage for the inline stage buttons. Without a kitchen stage a
 *  paid order goes straight to "done" and an unpaid one has none. */
fun orderNextStatus(status: String, paymentStatus: String, kitchen: Boolean): String? {
  // A void order never advances, whatever its kitchen status.
  if (paymentStatus == "void") return null
  // A blank status means "new". Done or unknown statuses have no next stage.
  val next = when (status.ifBlank { "new" }) {
    "new" -> "preparing"
    "preparing" -> "done"
    else -> null
  } ?: return null
  // Example: status "new" with kitchen gives "preparing". Without kitchen, paid gives "done" and
  // unpaid gives null.
  return when {
    kitchen -> next
    paymentStatus == "paid" -> "done"
    else -> null
  }
}

/** Type-adjusted price: `pct`% markup (negative = discount) rounded to cents. */
fun typeAdjust(price: Double, pct: Double): Double =
  if (pct == 0.0) price else Math.round(price * (100 + pct)) / 100.0

/** Price of a weighed load: `perKg` = price for ONE KILOGRAM,
 *  `grams` = the amount actually weighed, rounded to cents. */
fun weighedPrice(perKg: Double, grams: Int): Double =
  Math.round(grams * Math.round(perKg * 100) / 1000.0) / 100.0

/** Compact numeric form for editable fields: whole values drop the fraction. */
fun numText(v: Double): String =
  if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e12) v.toLong().toString() else v.toString()

/** Money/quantity string with exactly two decimals. */
fun fmt2(v: Double): String = "%.2f".format(Locale.US, v)

/** Free-text filter for a decimal editor: keeps digits, dots and commas
 *  (commas turned into dots), capped at [max] chars. */
fun decimalFilter(s: String, max: Int = 10): String =
  s.filter { it.isDigit() || it == '.' || it == ',' }
    .replace(',', '.').take(max)

/** [v] as JSON text, the form the back end takes in an `items`-like field. */
fun jsonOf(v: Any?): String = Gson().toJson(v)

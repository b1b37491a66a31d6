package az.noqta.desktop.ui.kit

import java.util.Locale

/** Amount in manat with two decimals: 12.5 → "12.50 ₼". */
fun moneyAzn(v: Double): String = String.format(Locale.US, "%.2f ₼", v)

@JvmName("moneyAznOf")
fun Double.moneyAzn(): String = moneyAzn(this)

/*
 * Pairs a level key k with a display name and a percentage.
 */
package az.noqta.desktop.shop

data class ShopLevel(val k: Int, val name: String, val pct: Double)

package az.noqta.desktop.sections.stats

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str

import com.google.gson.JsonObject

data class OvLoyalty(
  val cardsTotal: Int,
  val cardsNew: Int,
  val hasStamps: Boolean,
  val stamps: Int,
  val rewardsEarned: Int,
  val rewardsRedeemed: Int,
  val rewardTitle: String,
  val itemTitle: Map<String, String>,
  val itemPrice: Double,
  val priceKind: String,
  val spent: Double,
) {
  /** True when [itemPrice] is an average price ("avg" price kind). */
  val avgPrice: Boolean get() = priceKind == "avg"

  /** Reward label: the reward title, or else the item title in [lang],
   *  then in "az", then the first non-blank one, else empty. */
  fun name(lang: String): String = rewardTitle.ifBlank {
    // Blank titles are skipped at every step, so a blank entry in lang falls through to "az".
    itemTitle[lang]?.takeIf { it.isNotBlank() }
      ?: itemTitle["az"]?.takeIf { it.isNotBlank() }
      ?: itemTitle.values.firstOrNull { it.isNotBlank() }
      ?: ""
  }
  companion object {
    fun parse(d: JsonObject): OvLoyalty? {
      // Returns null when loyalty is absent or not an object; field values come from the i, b, s,
      // d and o helpers.
      val l = d["loyalty"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
      return OvLoyalty(
        cardsTotal = l.i("cards_total"),
        cardsNew = l.i("cards_new"),
        hasStamps = l.b("has_stamps"),
        stamps = l.i("stamps"),
        rewardsEarned = l.i("rewards_earned"),
        rewardsRedeemed = l.i("rewards_redeemed"),
        rewardTitle = l.s("reward_title"),
        itemTitle = l.o("item_title").entrySet().associate { (code, v) -> code to v.str() },
        itemPrice = l.d("item_price"),
        priceKind = l.s("price_kind"),
        spent = l.d("spent"),
      )
    }
  }
}

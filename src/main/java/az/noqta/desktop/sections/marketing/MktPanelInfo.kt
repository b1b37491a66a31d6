package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt

/**
 * What the Marketing panel shows: the venue's loyalty card settings and its
 * subdomain and venue name.
 */
data class MktPanelInfo(
    val hasCard: Boolean = false,
    val passKitConfigured: Boolean = true,
    val title: String = "",
    val logo: String = "",
    val color: String = "#7CCDCB",
    val logoLayout: String = "auto",   // auto | left | center
    val logoRight: String = "main",    // main | name | none
    val type: String = "discount",
    val logoWhite: Boolean = false,
    val types: List<String> = listOf("discount"),
    val discountPercent: String = "",
    val bonusRate: String = "",
    val bonusReward: String = "",
    val ptsValue: String = "1",        // loyalty_card.pts_value
    val ptsMax: String = "50",         // loyalty_card.pts_max_pct
    val levels: List<Triple<String, String, String>> = DEFAULT_LEVELS, // name, from, pct
    val expiry: String = "12",         // loyalty_card.expiry_months
    val stampCount: String = "",
    // The stamp reward: its menu item id, its title and its category id.
    val stampRewardId: Int = 0,
    val stampRewardTitle: String = "",
    val stampRewardCatId: Int = 0,
    val stampStyle: String = "text",   // text | logo | cup | takeaway | food | lunch
    val stampColor: String = "",
    val cbPct: String = "",
    val campaignLast: String = "",
    // The active subdomain's name (null = none).
    val subdomain: String? = null,
    // The venue's (first branch's) title.
    val venue: String = "",
) {
    companion object {
        // Default levels (name, from, pct).
        val DEFAULT_LEVELS = listOf(
            Triple("Base", "0", "3"),
            Triple("Silver", "300", "5"),
            Triple("Gold", "1000", "7"),
        )

        /** The program types a card can offer, in their fixed order. */
        val CARD_TYPES = listOf("discount", "bonus", "cashback", "stamp")

        /** The stamp card faces. */
        val STAMP_STYLES = listOf("text", "logo", "cup", "takeaway", "food", "lunch")

        /**
         * The known program types found in [types], in [CARD_TYPES] order. When
         * none match, falls back to [type] alone if it is a known type.
         */
        fun cardTypes(types: Collection<String>, type: String): List<String> {
            // Order follows CARD_TYPES, not the input, and duplicates or unknown names drop out.
            // For example, "stamp, bonus, foo" gives [bonus, stamp].
            val list = CARD_TYPES.filter { it in types }
            if (list.isNotEmpty()) return list
            return if (type in CARD_TYPES) listOf(type) else emptyList()
        }

        /**
         * Splits a comma-separated field and trims each part. An empty string gives one empty
         * entry, which matches nothing, so the fallback to type applies.
         */
        fun cardTypes(types: String, type: String): List<String> =
            cardTypes(types.split(',').map { it.trim() }, type)

            /**
             * Loads the panel from DesktopInfo, also setting the regional currency
             * symbol; with [venue], also fetches the first branch's title. Null when
             * DesktopInfo gives nothing.
             */
            suspend fun load(force: Boolean = false, venue: Boolean = false): MktPanelInfo? {
                val root = DesktopInfo.load(force) ?: return null
                val region = root.o("region")
                // The symbol is set before any card fields are read. It is set even when no card
                // exists and the method returns early.
                region.sn("symbol")?.let { Mkt.setSymbol(it) }
                val venueName = if (venue) {
                    // When the branch request fails or returns no branches, the venue name is
                    // empty and loading goes on.
                    val mapi = Api.get("mapi/branch-list")
                    val branch = (mapi as? ApiResult.Ok)?.result
                        ?.objs()?.firstOrNull()?.s("title") ?: ""
                    branch
                } else ""
                // The subdomain name only when it is active (status 1) and not blank.
                val sub = root.o("subdomain")
                var info = MktPanelInfo(
                    passKitConfigured = root.b("passkit_configured"),
                    subdomain = sub.s("name").takeIf { sub.s("status") == "1" && it.isNotBlank() },
                    venue = venueName,
                )
                val card = root.o("loyalty_card")
                // Without a loyalty card, only passKitConfigured, subdomain and venue are set, and
                // hasCard stays false.
                if (card.size() == 0) return info // no card yet
                val lv = card.os("levels")
                    .map { Triple(it.s("name"), Mkt.num(it.d("from")), Mkt.num(it.d("pct"))) }
                // The last campaign line, filled into the translated template.
                val msg = card.s("campaign_message")
                // With no campaign message the line stays empty. Otherwise the {message} and
                // {date} placeholders in the translated template are replaced.
                val lastLine = if (msg.isEmpty()) "" else
                    wt("loyalty_campaign_last_sent")
                        .replace("{message}", msg)
                        .replace("{date}", card.s("campaign_sent_at"))
                val typeRaw = card.s("type")
                // A blank type counts as "discount", so the fallback inside cardTypes still yields
                // one entry when the types field lists no known type.
                val typeVal = typeRaw.ifBlank { "discount" }
                val typesVal = card.s("types")
                info = info.copy(
                    hasCard = true,
                    title = card.s("title"),
                    logo = card.s("logo_image"),
                    color = card.s("background_color").ifBlank { "#7CCDCB" },
                    logoLayout = card.s("logo_layout").let { if (it == "left" || it == "center") it else "auto" },
                    logoRight = card.s("logo_right").let { if (it == "name" || it == "none") it else "main" },
                    type = typeVal,
                    logoWhite = card.i("logo_white") == 1,
                    types = cardTypes(typesVal, typeVal),
                    discountPercent = card.s("discount_percent"),
                    bonusRate = card.s("bonus_rate"),
                    bonusReward = card.s("bonus_reward"),
                    ptsValue = if (card.d("pts_value") > 0) Mkt.num(card.d("pts_value")) else "1",
                    ptsMax = if (card.s("pts_max_pct").isEmpty()) "50" else Mkt.num(card.d("pts_max_pct")),
                    // A card of any type without stored levels gets DEFAULT_LEVELS.
                    levels = lv.ifEmpty { DEFAULT_LEVELS },
                    expiry = if (card.present("expiry_months")) card.i("expiry_months").toString() else "12",
                    stampCount = card.s("stamp_count"),
                    stampRewardId = card.i("stamp_reward_menu_id"),
                    stampRewardTitle = card.s("stamp_reward"),
                    stampRewardCatId = card.i("stamp_reward_cat_id"),
                    stampStyle = card.s("stamp_style").let { if (it in STAMP_STYLES) it else "text" },
                    stampColor = card.s("stamp_color").takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}$")) }
                        ?.uppercase() ?: "",
                    cbPct = if (card.d("cb_pct") > 0) Mkt.num(card.d("cb_pct")) else "",
                    campaignLast = lastLine,
                )
                return info
            }
    }
}

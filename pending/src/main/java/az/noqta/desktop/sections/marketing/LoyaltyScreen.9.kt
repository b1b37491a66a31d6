package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readWhiteLogo(whiteLogo: MutableState<PreparedLogo>): PreparedLogo =
    whiteLogo.value

internal fun writeWhiteLogo(whiteLogo: MutableState<PreparedLogo>, value: PreparedLogo) {
    whiteLogo.value = value
}

internal fun fill(
    levels: SnapshotStateList<LevelRow>,
    title: MutableState<String>,
    logo: MutableState<MktUpload?>,
    color: MutableState<String>,
    logoLayout: MutableState<String>,
    logoRight: MutableState<String>,
    logoWhite: MutableState<Boolean>,
    types: MutableState<Set<String>>,
    discount: MutableState<String>,
    bonusRate: MutableState<String>,
    bonusReward: MutableState<String>,
    ptsValue: MutableState<String>,
    ptsMax: MutableState<String>,
    expiry: MutableState<String>,
    stampCount: MutableState<String>,
    formError: MutableState<String?>,
    stampReward: MutableState<String>,
    stampStyle: MutableState<String>,
    stampColor: MutableState<String>,
    cbPct: MutableState<String>,
    card: MktPanelInfo,
) {
    writeTitle(title, card.title)
    // The picked upload is cleared, so save sends a new logo only when one is chosen after this
    // fill.
    writeLogo(logo, null)
    writeColor(color, card.color)
    writeLogoLayout(logoLayout, card.logoLayout)
    writeLogoRight(logoRight, card.logoRight)
    writeLogoWhite(logoWhite, card.logoWhite)
    val picked = card.types.toSet()
    // A card with no saved types opens with "discount" checked, so the form never starts with
    // nothing picked.
    writeTypes(types, if (picked.isEmpty()) setOf("discount") else picked)
    writeDiscount(discount, card.discountPercent)
    writeBonusRate(bonusRate, card.bonusRate)
    writeBonusReward(bonusReward, card.bonusReward)
    // Empty numbers fall back to the defaults.
    writePtsValue(ptsValue, card.ptsValue.ifEmpty { "1" })
    writePtsMax(ptsMax, card.ptsMax.ifEmpty { "50" })
    // A card with no levels gets DEFAULT_LEVELS.
    val levelRows = card.levels.ifEmpty { MktPanelInfo.DEFAULT_LEVELS }
        .map { (name, from, pct) -> LevelRow(name, from, pct) }
        .toMutableList()
    // The form always holds exactly four level rows: shorter lists are padded with blank rows
    // here, and longer lists are cut to their first four below.
    while (levelRows.size < 4) levelRows.add(LevelRow())
    levels.clear()
    levels.addAll(levelRows.take(4))
    writeExpiry(expiry, card.expiry)
    writeStampCount(stampCount, card.stampCount)
    writeFormError(formError, null)
    writeStampReward(
        stampReward,
        when {
            // The category id wins over a plain reward id. A category id is written as "c<id>", so
            // that rewardTitle can tell it apart from a reward id.
            card.stampRewardCatId > 0 -> "c${card.stampRewardCatId}"
            card.stampRewardId > 0 -> "${card.stampRewardId}"
            else -> ""
        },
    )
    writeStampStyle(stampStyle, card.stampStyle)
    writeStampColor(stampColor, card.stampColor)
    writeCbPct(cbPct, card.cbPct)
}

/** Sends every form field to `panel/loyalty-card-save`, together with the picked logo upload. */
internal fun save(
    levels: SnapshotStateList<LevelRow>,
    scope: CoroutineScope,
    types: MutableState<Set<String>>,
    formError: MutableState<String?>,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    color: MutableState<String>,
    logoLayout: MutableState<String>,
    logoRight: MutableState<String>,
    logoWhite: MutableState<Boolean>,
    cbPct: MutableState<String>,
    stampStyle: MutableState<String>,
    stampColor: MutableState<String>,
    discount: MutableState<String>,
    bonusRate: MutableState<String>,
    bonusReward: MutableState<String>,
    ptsValue: MutableState<String>,
    ptsMax: MutableState<String>,
    expiry: MutableState<String>,
    stampCount: MutableState<String>,
    stampReward: MutableState<String>,
    logo: MutableState<MktUpload?>,
    editing: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Types are filtered through CARD_TYPES, so they are sent in its order and unknown values are
    // dropped. If none remain, the save stops before any request is made.
    val chosen = MktPanelInfo.CARD_TYPES.filter { it in readTypes(types) }
    if (chosen.isEmpty()) { writeFormError(formError, wt("loyalty_choose_type")); return }
    writeSaving(saving, true); writeFormError(formError, null)
    // Decimal commas are sent as dots.
    val fields = buildList {
        chosen.forEach { add("types[]" to it) }
        add("title" to readTitle(title))
        add("background_color" to readColor(color))
        add("logo_layout" to readLogoLayout(logoLayout))
        add("logo_right" to readLogoRight(logoRight))
        add("logo_white" to if (readLogoWhite(logoWhite)) "1" else "0")
        add("cb_pct" to readCbPct(cbPct).replace(',', '.'))
        add("stamp_style" to readStampStyle(stampStyle))
        add("stamp_color" to readStampColor(stampColor))
        add("discount_percent" to readDiscount(discount))
        add("bonus_rate" to readBonusRate(bonusRate))
        add("bonus_reward" to readBonusReward(bonusReward))
        add("pts_value" to readPtsValue(ptsValue).replace(',', '.'))
        add("pts_max_pct" to readPtsMax(ptsMax).replace(',', '.'))
        // Names, starts and percents go out as three parallel arrays in row order. Row i of each
        // array describes the same level, so the three loops must walk levels in the same order.
        levels.forEach { add("lvl_name[]" to it.name) }
        levels.forEachIndexed { i, l ->
            add("lvl_from[]" to if (i == 0) "0" else l.from.replace(',', '.'))
        }
        levels.forEach { add("lvl_pct[]" to it.pct.replace(',', '.')) }
        add("pts_expiry_months" to readExpiry(expiry))
        add("stamp_count" to readStampCount(stampCount))
        add("stamp_reward_menu_id" to readStampReward(stampReward))
    }
    val up = readLogo(logo)
    scope.launch {
        val res = MktHttp.multipart("panel/loyalty-card-save", fields, up)
        // The saving flag is reset before the result is checked, so it clears on both success and
        // error.
        writeSaving(saving, false)
        when (res) {
            is ApiResult.Ok -> { Toast.show(wt("loyalty_saved")); writeEditing(editing, false); writeTick(tick, readTick(tick) + 1) }
            is ApiResult.Err -> writeFormError(formError, res.message.ifBlank { wt("loyalty_save_failed") })
        }
    }
}

/** Title of the reward with the given id, without the part after " \u2014 ". */
internal fun rewardTitle(rewards: MutableState<List<Pair<Int, String>>>, id: Int): String? =
    readRewards(rewards).firstOrNull { it.first == id }?.second?.substringBefore(" \u2014 ")

/** Title for a stamp reward value: "c<id>" names a reward category, a plain number a reward. */
internal fun rewardTitle(
    rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    rewards: MutableState<List<Pair<Int, String>>>,
    v: String,
): String? {
    if (v.startsWith("c")) {
        return readRewardCats(rewardCats).firstOrNull { "c${it.first}" == v }?.second
    }
    // A value that is not "c…" and not a number gives null, and so does an id that is not found.
    return v.toIntOrNull()?.let { rewardTitle(rewards, it) }
}

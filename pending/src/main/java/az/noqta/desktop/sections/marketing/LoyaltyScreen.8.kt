package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import kotlin.Pair
import kotlin.Triple

// Read and write helpers that give access to the screen's remembered state
// holders, so the screen code can read and update each value in one place.

internal fun readLoadable(state: MutableState<Loadable<MktPanelInfo>>): Loadable<MktPanelInfo> =
    state.value

/**
 * Assigning to a MutableState notifies Compose, so every composable that read this holder is
 * recomposed. The same holds for each write helper below.
 */
internal fun writeLoadable(state: MutableState<Loadable<MktPanelInfo>>, value: Loadable<MktPanelInfo>) {
    state.value = value
}

internal fun readRewards(rewards: MutableState<List<Pair<Int, String>>>): List<Pair<Int, String>> =
    rewards.value

/**
 * Compose only sees a new assignment to the holder, so a changed reward list has to be passed in
 * as a new list.
 */
internal fun writeRewards(rewards: MutableState<List<Pair<Int, String>>>, value: List<Pair<Int, String>>) {
    rewards.value = value
}

internal fun readRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>): List<Triple<Int, String, Boolean>> =
    rewardCats.value

/**
 * The whole list is replaced in one step, so readers never see a partly updated list.
 */
internal fun writeRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>, value: List<Triple<Int, String, Boolean>>) {
    rewardCats.value = value
}

internal fun readEditing(editing: MutableState<Boolean>): Boolean =
    editing.value

internal fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

internal fun readTick(tick: MutableState<Int>): Int =
    tick.value

internal fun writeTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

internal fun readTitle(title: MutableState<String>): String =
    title.value

internal fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}

internal fun readLogo(logo: MutableState<MktUpload?>): MktUpload? =
    logo.value

/**
 * Passing null clears the logo. Readers must handle null rather than assume a logo is present.
 */
internal fun writeLogo(logo: MutableState<MktUpload?>, value: MktUpload?) {
    logo.value = value
}

internal fun readColor(color: MutableState<String>): String =
    color.value

internal fun writeColor(color: MutableState<String>, value: String) {
    color.value = value
}

internal fun readLogoLayout(logoLayout: MutableState<String>): String =
    logoLayout.value

internal fun writeLogoLayout(logoLayout: MutableState<String>, value: String) {
    logoLayout.value = value
}

internal fun readLogoRight(logoRight: MutableState<String>): String =
    logoRight.value

internal fun writeLogoRight(logoRight: MutableState<String>, value: String) {
    logoRight.value = value
}

internal fun readLogoWhite(logoWhite: MutableState<Boolean>): Boolean =
    logoWhite.value

internal fun writeLogoWhite(logoWhite: MutableState<Boolean>, value: Boolean) {
    logoWhite.value = value
}

internal fun readPrepLogo(prepLogo: MutableState<PreparedLogo?>): PreparedLogo? =
    prepLogo.value

internal fun writePrepLogo(prepLogo: MutableState<PreparedLogo?>, value: PreparedLogo?) {
    // Passing null drops the prepared logo. readPrepLogo then returns null until a new value is
    // written.
    prepLogo.value = value
}

internal fun readTypes(types: MutableState<Set<String>>): Set<String> =
    types.value

/**
 * Types are kept as a Set, so writing the same name twice stores it once.
 */
internal fun writeTypes(types: MutableState<Set<String>>, value: Set<String>) {
    types.value = value
}

internal fun readPreviewMode(previewMode: MutableState<String>): String =
    previewMode.value

internal fun writePreviewMode(previewMode: MutableState<String>, value: String) {
    previewMode.value = value
}

internal fun readDiscount(discount: MutableState<String>): String =
    discount.value

/**
 * The value is stored as raw text with no parsing or range check here, so empty or non-numeric
 * input is kept exactly as typed. The same applies to the other numeric text fields below.
 */
internal fun writeDiscount(discount: MutableState<String>, value: String) {
    discount.value = value
}

internal fun readBonusRate(bonusRate: MutableState<String>): String =
    bonusRate.value

internal fun writeBonusRate(bonusRate: MutableState<String>, value: String) {
    bonusRate.value = value
}

internal fun readBonusReward(bonusReward: MutableState<String>): String =
    bonusReward.value

internal fun writeBonusReward(bonusReward: MutableState<String>, value: String) {
    bonusReward.value = value
}

internal fun readPtsValue(ptsValue: MutableState<String>): String =
    ptsValue.value

internal fun writePtsValue(ptsValue: MutableState<String>, value: String) {
    ptsValue.value = value
}

internal fun readPtsMax(ptsMax: MutableState<String>): String =
    ptsMax.value

internal fun writePtsMax(ptsMax: MutableState<String>, value: String) {
    ptsMax.value = value
}

internal fun readExpiry(expiry: MutableState<String>): String =
    expiry.value

internal fun writeExpiry(expiry: MutableState<String>, value: String) {
    expiry.value = value
}

internal fun readStampCount(stampCount: MutableState<String>): String =
    stampCount.value

internal fun writeStampCount(stampCount: MutableState<String>, value: String) {
    stampCount.value = value
}

internal fun readStampReward(stampReward: MutableState<String>): String =
    stampReward.value

internal fun writeStampReward(stampReward: MutableState<String>, value: String) {
    stampReward.value = value
}

internal fun readStampStyle(stampStyle: MutableState<String>): String =
    stampStyle.value

internal fun writeStampStyle(stampStyle: MutableState<String>, value: String) {
    stampStyle.value = value
}

internal fun readStampColor(stampColor: MutableState<String>): String =
    stampColor.value

internal fun writeStampColor(stampColor: MutableState<String>, value: String) {
    stampColor.value = value
}

internal fun readCbPct(cbPct: MutableState<String>): String =
    cbPct.value

internal fun writeCbPct(cbPct: MutableState<String>, value: String) {
    cbPct.value = value
}

internal fun readSaving(saving: MutableState<Boolean>): Boolean =
    saving.value

internal fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

internal fun readFormError(formError: MutableState<String?>): String? =
    formError.value

/**
 * Passing null clears the form error.
 */
internal fun writeFormError(formError: MutableState<String?>, value: String?) {
    formError.value = value
}

internal fun readMessage(message: MutableState<String?>): String? =
    message.value

/**
 * Passing null clears the message.
 */
internal fun writeMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

internal fun readSending(sending: MutableState<Boolean>): Boolean =
    sending.value

internal fun writeSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

internal fun readConfirmSend(confirmSend: MutableState<Boolean>): Boolean =
    confirmSend.value

internal fun writeConfirmSend(confirmSend: MutableState<Boolean>, value: Boolean) {
    confirmSend.value = value
}

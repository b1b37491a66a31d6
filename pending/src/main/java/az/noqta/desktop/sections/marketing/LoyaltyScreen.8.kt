package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import kotlin.Pair
import kotlin.Triple

// Read and write helpers that give access to the screen's remembered state
// holders, so the screen code can read and update each value in one place.

private fun readLoadable(state: MutableState<Loadable<MktPanelInfo>>): Loadable<MktPanelInfo> =
    state.value

/**
 * Assigning to a MutableState notifies Compose, so every composable that read this holder is
 * recomposed. The same holds for each write helper below.
 */
private fun writeLoadable(state: MutableState<Loadable<MktPanelInfo>>, value: Loadable<MktPanelInfo>) {
    state.value = value
}

private fun readRewards(rewards: MutableState<List<Pair<Int, String>>>): List<Pair<Int, String>> =
    rewards.value

/**
 * Compose only sees a new assignment to the holder, so a changed reward list has to be passed in
 * as a new list.
 */
private fun writeRewards(rewards: MutableState<List<Pair<Int, String>>>, value: List<Pair<Int, String>>) {
    rewards.value = value
}

private fun readRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>): List<Triple<Int, String, Boolean>> =
    rewardCats.value

/**
 * The whole list is replaced in one step, so readers never see a partly updated list.
 */
private fun writeRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>, value: List<Triple<Int, String, Boolean>>) {
    rewardCats.value = value
}

private fun readEditing(editing: MutableState<Boolean>): Boolean =
    editing.value

private fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

private fun readTick(tick: MutableState<Int>): Int =
    tick.value

private fun writeTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

private fun readTitle(title: MutableState<String>): String =
    title.value

private fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun readLogo(logo: MutableState<MktUpload?>): MktUpload? =
    logo.value

/**
 * Passing null clears the logo. Readers must handle null rather than assume a logo is present.
 */
private fun writeLogo(logo: MutableState<MktUpload?>, value: MktUpload?) {
    logo.value = value
}

private fun readColor(color: MutableState<String>): String =
    color.value

private fun writeColor(color: MutableState<String>, value: String) {
    color.value = value
}

private fun readLogoLayout(logoLayout: MutableState<String>): String =
    logoLayout.value

private fun writeLogoLayout(logoLayout: MutableState<String>, value: String) {
    logoLayout.value = value
}

private fun readLogoRight(logoRight: MutableState<String>): String =
    logoRight.value

private fun writeLogoRight(logoRight: MutableState<String>, value: String) {
    logoRight.value = value
}

private fun readLogoWhite(logoWhite: MutableState<Boolean>): Boolean =
    logoWhite.value

private fun writeLogoWhite(logoWhite: MutableState<Boolean>, value: Boolean) {
    logoWhite.value = value
}

private fun readPrepLogo(prepLogo: MutableState<PreparedLogo?>): PreparedLogo? =
    prepLogo.value

private fun writePrepLogo(prepLogo: MutableState<PreparedLogo?>, value: PreparedLogo?) {
    // Passing null drops the prepared logo. readPrepLogo then returns null until a new value is
    // written.
    prepLogo.value = value
}

private fun readTypes(types: MutableState<Set<String>>): Set<String> =
    types.value

/**
 * Types are kept as a Set, so writing the same name twice stores it once.
 */
private fun writeTypes(types: MutableState<Set<String>>, value: Set<String>) {
    types.value = value
}

private fun readPreviewMode(previewMode: MutableState<String>): String =
    previewMode.value

private fun writePreviewMode(previewMode: MutableState<String>, value: String) {
    previewMode.value = value
}

private fun readDiscount(discount: MutableState<String>): String =
    discount.value

/**
 * The value is stored as raw text with no parsing or range check here, so empty or non-numeric
 * input is kept exactly as typed. The same applies to the other numeric text fields below.
 */
private fun writeDiscount(discount: MutableState<String>, value: String) {
    discount.value = value
}

private fun readBonusRate(bonusRate: MutableState<String>): String =
    bonusRate.value

private fun writeBonusRate(bonusRate: MutableState<String>, value: String) {
    bonusRate.value = value
}

private fun readBonusReward(bonusReward: MutableState<String>): String =
    bonusReward.value

private fun writeBonusReward(bonusReward: MutableState<String>, value: String) {
    bonusReward.value = value
}

private fun readPtsValue(ptsValue: MutableState<String>): String =
    ptsValue.value

private fun writePtsValue(ptsValue: MutableState<String>, value: String) {
    ptsValue.value = value
}

private fun readPtsMax(ptsMax: MutableState<String>): String =
    ptsMax.value

private fun writePtsMax(ptsMax: MutableState<String>, value: String) {
    ptsMax.value = value
}

private fun readExpiry(expiry: MutableState<String>): String =
    expiry.value

private fun writeExpiry(expiry: MutableState<String>, value: String) {
    expiry.value = value
}

private fun readStampCount(stampCount: MutableState<String>): String =
    stampCount.value

private fun writeStampCount(stampCount: MutableState<String>, value: String) {
    stampCount.value = value
}

private fun readStampReward(stampReward: MutableState<String>): String =
    stampReward.value

private fun writeStampReward(stampReward: MutableState<String>, value: String) {
    stampReward.value = value
}

private fun readStampStyle(stampStyle: MutableState<String>): String =
    stampStyle.value

private fun writeStampStyle(stampStyle: MutableState<String>, value: String) {
    stampStyle.value = value
}

private fun readStampColor(stampColor: MutableState<String>): String =
    stampColor.value

private fun writeStampColor(stampColor: MutableState<String>, value: String) {
    stampColor.value = value
}

private fun readCbPct(cbPct: MutableState<String>): String =
    cbPct.value

private fun writeCbPct(cbPct: MutableState<String>, value: String) {
    cbPct.value = value
}

private fun readSaving(saving: MutableState<Boolean>): Boolean =
    saving.value

private fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readFormError(formError: MutableState<String?>): String? =
    formError.value

/**
 * Passing null clears the form error.
 */
private fun writeFormError(formError: MutableState<String?>, value: String?) {
    formError.value = value
}

private fun readMessage(message: MutableState<String?>): String? =
    message.value

/**
 * Passing null clears the message.
 */
private fun writeMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

private fun readSending(sending: MutableState<Boolean>): Boolean =
    sending.value

private fun writeSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

private fun readConfirmSend(confirmSend: MutableState<Boolean>): Boolean =
    confirmSend.value

private fun writeConfirmSend(confirmSend: MutableState<Boolean>, value: Boolean) {
    confirmSend.value = value
}

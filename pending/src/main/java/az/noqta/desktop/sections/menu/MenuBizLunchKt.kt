package az.noqta.desktop.sections.menu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and small helpers used by the lunch menu screens.
// MenuBizLunchScreen and LunchSectionName are declared elsewhere in this file.

private fun readTick(tick: MutableState<Int>): Int {
    return tick.value
}

private fun writeTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

internal fun readState(state: MutableState<Loadable<List<Lunch>>>): Loadable<List<Lunch>> {
    return state.value
}

internal fun writeState(state: MutableState<Loadable<List<Lunch>>>, loadable: Loadable<List<Lunch>>) {
    state.value = loadable
}

private fun readMenu(menu: MutableState<List<MItem>>): List<MItem> {
    return menu.value
}

internal fun writeMenu(menu: MutableState<List<MItem>>, list: List<MItem>) {
    menu.value = list
}

internal fun readSection(section: MutableState<Triple<String, String, String>>): Triple<String, String, String> {
    return section.value
}

internal fun writeSection(section: MutableState<Triple<String, String, String>>, triple: Triple<String, String, String>) {
    section.value = triple
}

// Bumping the tick makes the screen load its data again.
internal fun reload(tick: MutableState<Int>) {
    writeTick(tick, readTick(tick) + 1)
}

private fun readEditing(editing: MutableState<Lunch>): Lunch {
    return editing.value
}

internal fun writeEditing(editing: MutableState<Lunch>, lunch: Lunch) {
    editing.value = lunch
}

private fun readAdding(adding: MutableState<Boolean>): Boolean {
    return adding.value
}

private fun writeAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

private fun readAskDelete(askDelete: MutableState<Lunch?>): Lunch? {
    return askDelete.value
}

internal fun writeAskDelete(askDelete: MutableState<Lunch?>, lunch: Lunch?) {
    askDelete.value = lunch
}

// Closes the delete confirmation and removes the lunch in the background.
private fun onDeleteConfirmed(
    scope: CoroutineScope,
    askDelete: MutableState<Lunch?>,
    l: Lunch,
    tick: MutableState<Int>
) {
    writeAskDelete(askDelete, null)
    scope.launch {
        deleteLunch(l)
        reload(tick)
    }
}

// Recomposition restart for MenuBizLunchScreen.
private fun restartScreen(ctx: Ctx, changed: Int, composer: Composer?, force: Int) {
    MenuBizLunchScreen(ctx, composer, updateChangedFlags(changed or 1))
}

internal fun readAz(az: MutableState<String>): String {
    return az.value
}

private fun writeAz(az: MutableState<String>, value: String) {
    az.value = value
}

internal fun readRu(ru: MutableState<String>): String {
    return ru.value
}

private fun writeRu(ru: MutableState<String>, value: String) {
    ru.value = value
}

internal fun readEn(en: MutableState<String>): String {
    return en.value
}

private fun writeEn(en: MutableState<String>, value: String) {
    en.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

// Recomposition restart for LunchSectionName.
private fun restartSection(
    bid: Int,
    initial: Triple<String, String, String>,
    changed: Int,
    composer: Composer?,
    force: Int
) {
    LunchSectionName(bid, initial, composer, updateChangedFlags(changed or 1))
}

private fun readSheetAz(az: MutableState<String>): String {
    return az.value
}

private fun writeSheetAz(az: MutableState<String>, value: String) {
    az.value = value
}

private fun readSheetEn(en: MutableState<String>): String {
    return en.value
}

private fun writeSheetEn(en: MutableState<String>, value: String) {
    en.value = value
}

private fun readSheetRu(ru: MutableState<String>): String {
    return ru.value
}

private fun writeSheetRu(ru: MutableState<String>, value: String) {
    ru.value = value
}

private fun readSheetPrice(price: MutableState<String>): String {
    return price.value
}

private fun writeSheetPrice(price: MutableState<String>, value: String) {
    price.value = value
}

internal fun readSheetMode(mode: MutableState<String>): String {
    return mode.value
}

private fun writeSheetMode(mode: MutableState<String>, value: String) {
    mode.value = value
}

private fun readSheetDays(days: MutableState<List<Int>>): List<Int> {
    return days.value
}

private fun writeSheetDays(days: MutableState<List<Int>>, list: List<Int>) {
    days.value = list
}

private fun readSheetFrom(from: MutableState<String>): String {
    return from.value
}

private fun writeSheetFrom(from: MutableState<String>, value: String) {
    from.value = value
}

private fun readSheetTo(to: MutableState<String>): String {
    return to.value
}

private fun writeSheetTo(to: MutableState<String>, value: String) {
    to.value = value
}

private fun readSheetActive(active: MutableState<Boolean>): Boolean {
    return active.value
}

private fun writeSheetActive(active: MutableState<Boolean>, value: Boolean) {
    active.value = value
}

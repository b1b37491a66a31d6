/*
 * Turns Enter in the order screen's menu search into a cart change or a loyalty-card lookup.
 * searchEnter picks an item by barcode, or the only visible item. It opens the serial, weight or
 * modifier prompt by setting the matching state, or adds one to the cart. A code that matches no
 * item and has six or more characters goes to scanGuestCard. scanGuestCard works in the caller's
 * scope and reports only through the MutableState holders passed in. It either parks the card for
 * a new order or attaches it to the open one and reloads that order.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.MenuItemDto
import az.noqta.desktop.staff.data.remote.ModGroupDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enter in the menu search: an exact barcode adds its item, else the one item left visible; a
 * longer code that is no item is read as a guest's loyalty card.
 */
internal fun searchEnter(
    menu: List<MenuItemDto>,
    visible: List<MenuItemDto>,
    searchState: MutableState<String>,
    shop: Boolean,
    clothing: Boolean,
    cart: SnapshotStateMap<String, Int>,
    qtyMax: Int,
    orderState: MutableState<OrderDto?>,
    askSerialState: MutableState<MenuItemDto?>,
    askWeightState: MutableState<MenuItemDto?>,
    modGroupsState: MutableState<Map<Int, ModGroupDto>?>,
    pickModsState: MutableState<MenuItemDto?>,
    scope: CoroutineScope,
    scanBusyState: MutableState<Boolean>,
    scanErrorState: MutableState<String?>,
    repo: Repository,
    branchId: Int,
    currentOrderIdState: MutableState<String?>,
    pendingCardState: MutableState<Pair<String, String>?>,
    scanCardState: MutableState<Boolean>,
    payAfterGuestState: MutableState<Boolean>,
    showPayState: MutableState<Boolean>,
) {
    val code = searchState.value.trim()
    // The barcode match searches the whole menu, not just the visible list, and wins over it.
    // Items with a null or empty barcode never match. singleOrNull gives null when no item or two
    // or more items are visible.
    val item = menu.firstOrNull { !it.barcode.isNullOrEmpty() && it.barcode == code } ?: visible.singleOrNull()
    when {
        item != null -> {
            // The search is cleared on a match or a card scan. An unknown short code stays in the
            // field.
            searchState.value = ""
            // The order of checks sets priority, so an item that is both weighed and sized gets
            // the weight prompt. A plain item adds one. In a shop it is capped at qtyMax, so with
            // qtyMax 3 and 3 in the cart it stays 3.
            when {
                shop && !clothing && item.serialRequired -> askSerialState.value = item
                item.byWeight -> askWeightState.value = item
                // A modifier group counts only if its id resolves in the loaded groups. While
                // modGroupsState is null, only a sized item opens the picker.
                item.sized || item.modgroup_ids.orEmpty().any { modGroupsState.value?.get(it) != null } -> pickModsState.value = item
                else -> cart[item.id] = minOf(if (shop) qtyMax else Int.MAX_VALUE, (cart[item.id] ?: 0) + 1)
            }
        }
        // Shorter non-empty codes only show the not-found toast, and an empty search does nothing.
        code.length >= 6 -> {
            searchState.value = ""
            scanGuestCard(code, scope, scanBusyState, scanErrorState, repo, branchId, currentOrderIdState, orderState, pendingCardState,
                scanCardState, payAfterGuestState, showPayState)
        }
        code.isNotEmpty() -> Toast.show(tr("barcode_not_found"))
    }
}

/**
 * A guest's loyalty card by its code: attached to the open order (then paying goes on when it
 * waited for the card), or kept to attach once the new order is sent.
 */
internal fun scanGuestCard(
    code: String,
    scope: CoroutineScope,
    scanBusyState: MutableState<Boolean>,
    scanErrorState: MutableState<String?>,
    repo: Repository,
    branchId: Int,
    currentOrderIdState: MutableState<String?>,
    orderState: MutableState<OrderDto?>,
    pendingCardState: MutableState<Pair<String, String>?>,
    scanCardState: MutableState<Boolean>,
    payAfterGuestState: MutableState<Boolean>,
    showPayState: MutableState<Boolean>,
) {
    // Busy is set and the old error cleared before the coroutine starts, so the screen shows the
    // lookup at once.
    scanBusyState.value = true
    scanErrorState.value = null
    scope.launch {
        // On error, the toast shows only when card-scan mode is off, and a blank message falls
        // back to card_not_found. In that mode the message is left in scanErrorState.
        when (val r = repo.loyaltyGuestLookup(branchId.toString(), code)) {
            is ApiResult.Error -> { scanErrorState.value = r.message; if (!scanCardState.value) Toast.show(r.message.ifBlank { tr("card_not_found") }) }
            is ApiResult.Success -> {
                // The serial falls back to the scanned code and the name to the serial, so the
                // toast always has text.
                val serial = s(r.data, "serial").ifBlank { code }
                val name = s(r.data, "name").ifBlank { serial }
                val o = orderState.value
                // With no order yet, the serial and name are kept as a pair for the caller to
                // attach once the order is sent.
                if (o == null) {
                    pendingCardState.value = serial to name
                    scanCardState.value = false
                    Toast.show(tr("scan_card_after_send", name))
                } else when (val a = repo.orderPhoneUpdate(o.id, o.phone ?: "", serial)) {
                    is ApiResult.Success -> {
                        // The update keeps the order's phone as it was, empty when null, and sets
                        // the serial. Only after it succeeds is the order reloaded. A failed
                        // update leaves card-scan mode on and shows no toast.
                        scanCardState.value = false
                        reloadOrder(repo, currentOrderIdState, orderState)
                        Toast.show(tr("gcard_attached") + " · " + name)
                        // This flag marks a payment that waited for a card. It is used once, and
                        // then payment opens.
                        if (payAfterGuestState.value) {
                            payAfterGuestState.value = false
                            showPayState.value = true
                        }
                    }
                    is ApiResult.Error -> scanErrorState.value = a.message
                }
            }
        }
        // Busy is reset only after every branch, so it covers both the lookup and the attach call.
        scanBusyState.value = false
    }
}

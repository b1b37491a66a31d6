/*
 * No-argument callback that holds the order screen's state holders and hands them to searchEnter
 * each time it runs. The MutableState and map fields are shared references, so searchEnter reads
 * their current values when it is called, and its writes reach the screen. The lists, flags,
 * qtyMax and branchId are fixed when the object is built, so new values need a new instance.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.MenuItemDto
import az.noqta.desktop.staff.data.remote.ModGroupDto
import az.noqta.desktop.staff.data.remote.OrderDto
import kotlinx.coroutines.CoroutineScope

/** Search field submit action (Enter) — passes all captured state on to
 *  [searchEnter]. */
internal class OrderScreenOrderScreenClosure8x4x2x1(
    private val menu: List<MenuItemDto>,
    private val visible: List<MenuItemDto>,
    private val searchState: MutableState<String>,
    private val shop: Boolean,
    private val clothing: Boolean,
    private val cart: SnapshotStateMap<String, Int>,
    private val qtyMax: Int,
    private val orderState: MutableState<OrderDto?>,
    private val askSerialState: MutableState<MenuItemDto?>,
    private val askWeightState: MutableState<MenuItemDto?>,
    private val modGroupsState: MutableState<Map<Int, ModGroupDto>?>,
    private val pickModsState: MutableState<MenuItemDto?>,
    private val scope: CoroutineScope,
    private val scanBusyState: MutableState<Boolean>,
    private val scanErrorState: MutableState<String?>,
    private val repo: Repository,
    private val branchId: Int,
    private val currentOrderIdState: MutableState<String?>,
    private val pendingCardState: MutableState<Pair<String, String>?>,
    private val scanCardState: MutableState<Boolean>,
    private val payAfterGuestState: MutableState<Boolean>,
    private val showPayState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and must follow searchEnter's parameter order. Several
        // share a type, such as askSerialState, askWeightState and pickModsState, or the Boolean
        // states, so swapping two of them would still compile but send updates to the wrong dialog
        // or flag.
        searchEnter(
            menu,
            visible,
            searchState,
            shop,
            clothing,
            cart,
            qtyMax,
            orderState,
            askSerialState,
            askWeightState,
            modGroupsState,
            pickModsState,
            scope,
            scanBusyState,
            scanErrorState,
            repo,
            branchId,
            currentOrderIdState,
            pendingCardState,
            scanCardState,
            payAfterGuestState,
            showPayState,
        )
    }
}

/*
 * Draws the cart's lower part: a removable loyalty card chip when a card is pending, then the
 * totals panel wired to the order's state. All order inputs arrive as MutableState holders that
 * other code shares, so anything written here, such as clearing the card or changing a discount,
 * reaches every reader of the same holder. Two submit callbacks are built from one submit call and
 * differ only in a trailing true argument. A hold callback exists only in clothing mode. Both
 * submit callbacks and the hold callback are handed to NewOrderTotals together with the discount
 * values and their setters.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Loyalty
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester

import az.noqta.desktop.core.ClientKey
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Cart body of the new-order screen: the pending loyalty card chip above the totals panel.
 */
internal class PosNewOrderNewOrderScreenClosure5x3x3x1(
    val engine: PosEngine,
    val selectedZone: Zone?,
    val typeState: MutableState<String>,
    val scope: CoroutineScope,
    val bid: Int,
    val canDebt: Boolean,
    val ctx: Ctx?,
    val restricted: Boolean,
    val createKey: ClientKey,
    val shop: Boolean,
    val clothing: Boolean,
    val pendingCardState: MutableState<Pair<String, String>?>,
    val busyState: MutableState<Boolean>,
    val bqOnState: MutableState<Boolean>,
    val discValueState: MutableState<String>,
    val discKindState: MutableState<String>,
    val discReasonState: MutableState<String>,
    val tableState: MutableState<String>,
    val phoneState: MutableState<String>,
    val addressState: MutableState<String>,
    val bqFormState: MutableState<BanquetForm?>,
    val guestsState: MutableState<String>,
    val zoneState: MutableState<String?>,
    val employeeIdState: MutableState<String?>,
    val whenOnState: MutableState<Boolean>,
    val bqTickState: MutableState<Int>,
    val scanFocus: FocusRequester,
    val debtOnState: MutableState<Boolean>,
    val debtGuestState: MutableState<DebtGuest?>,
    val whenTextState: MutableState<String?>,
    val discDeclinedState: MutableState<(() -> Unit)?>,
    val discApprovalState: MutableState<Approval?>,
    val holdAskState: MutableState<Boolean?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    /**
     * Implementing the composable function type lets an instance be passed wherever a ColumnScope
     * content lambda is expected; cartScope is the column the totals panel is drawn into.
     */
    @Composable
    override fun invoke(cartScope: ColumnScope) {
        // Delegating to the shared holder means that assigning null below writes straight into
        // pendingCardState, the same holder submit receives.
        var pendingCard by pendingCardState
        // The pair's first element is ignored here and only its second is shown; when the holder
        // is null, no row is drawn.
        pendingCard?.let { (_, discName) ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,) {
                // Because pendingCard is read during composition, clearing it from the chip's
                // action removes the chip on the next recomposition.
                PosChip(
                    discName,
                    Icons.Outlined.Loyalty,
                    NQ.TealDark,
                    NQ.Teal50,
                ) { pendingCard = null }
            }
        }
        // Submit with and without the receipt; both are rebuilt when the order's inputs change.
        val submitNow: () -> Unit = remember(engine, typeState, scope, bid, canDebt, ctx, restricted, createKey, shop) {
            {
                // The holders themselves are passed rather than their values, so submit works with
                // whatever they hold when the callback runs. Only the non-state inputs are
                // remember keys.
                submit(
                    engine,
                    scope,
                    canDebt,
                    ctx,
                    bid,
                    restricted,
                    createKey,
                    busyState,
                    tableState,
                    phoneState,
                    typeState,
                    bqOnState,
                    addressState,
                    bqFormState,
                    guestsState,
                    zoneState,
                    employeeIdState,
                    whenOnState,
                    discValueState,
                    discReasonState,
                    pendingCardState,
                    bqTickState,
                    scanFocus,
                    debtOnState,
                    debtGuestState,
                    whenTextState,
                    discKindState,
                    shop,
                    discDeclinedState,
                    discApprovalState,
                    true,
                )
            }
        }
        // This is the same call without the final argument, so submit's default for that parameter
        // applies.
        val submitSilent: () -> Unit = remember(engine, typeState, scope, bid, canDebt, ctx, restricted, createKey, shop) {
            {
                submit(
                    engine,
                    scope,
                    canDebt,
                    ctx,
                    bid,
                    restricted,
                    createKey,
                    busyState,
                    tableState,
                    phoneState,
                    typeState,
                    bqOnState,
                    addressState,
                    bqFormState,
                    guestsState,
                    zoneState,
                    employeeIdState,
                    whenOnState,
                    discValueState,
                    discReasonState,
                    pendingCardState,
                    bqTickState,
                    scanFocus,
                    debtOnState,
                    debtGuestState,
                    whenTextState,
                    discKindState,
                    shop,
                    discDeclinedState,
                    discApprovalState,
                )
            }
        }
        // Hold the cart (clothing only): needs new lines and a "who" — a phone or a table —
        // before the name prompt (`holdAsk`) opens.
        val onHoldAsk: (() -> Unit)? =
            if (clothing) {
                // Keyed only on engine; the phone, table and holdAsk holders are read when the
                // callback is clicked, not when it is remembered.
                remember(engine) {
                    {
                        // With no new lines in the engine, a click does nothing and shows no
                        // toast.
                        if (engine.hasNew) {
                            // The phone check uses isEmpty but the table check uses isBlank. For
                            // example, phone "" with table "  " counts as missing and shows the
                            // toast, while phone " " counts as given.
                            if (phoneState.value.isEmpty() && tableState.value.isBlank()) {
                                Toast.show(wt("shop_hold_need_who"))
                            } else {
                                // Setting this holder to true opens the name prompt.
                                holdAskState.value = true
                            }
                        }
                    }
                }
            } else {
                // Outside clothing mode no hold handler exists, and NewOrderTotals receives null.
                null
            }

        // The values are read here during composition, so a change to any of these holders
        // recomposes the panel. Each setter lambda writes back into the same holder that its value
        // came from.
        cartScope.NewOrderTotals(
            engine,
            selectedZone,
            busyState.value,
            bqOnState.value,
            discValueState.value,
            { discValueState.value = it },
            discKindState.value,
            { discKindState.value = it },
            discReasonState.value,
            { discReasonState.value = it },
            submitNow,
            shop,
            onHoldAsk,
            submitSilent,
        )
    }
}

/*
 * Shows the guest accounts card: a heading, then either a hint when there are no guests or a table
 * of guests with name, phone, balance, limit and available columns plus an action column. Every
 * guest action only writes the chosen guest into one of three MutableState holders passed in by
 * the caller (topup, limitOf, statementOf); nothing in this class reads them back. The same
 * canTopup and canLimit flags govern both the action column and the row menu.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt

// Card body of the accounts screen: the guest accounts table with per-row actions.
internal class AccountsScreenAccountsScreenClosure3x1x1x3(
    private val guests: List<AccGuest>,
    private val canTopup: Boolean,
    private val canLimit: Boolean,
    private val topup: MutableState<AccGuest?>,
    private val limitOf: MutableState<AccGuest?>,
    private val statementOf: MutableState<AccGuest?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(mktCard: ColumnScope) {
        MktH(wt("ac_list"))
        // An empty list skips building the columns and the table entirely.
        if (guests.isEmpty()) MktHint(wt("ac_none"))
        else {
            // The name key is lowercased, so names that differ only in letter case produce equal
            // keys; a blank phone is shown as a dash, but its key stays blank.
            val cols = listOf(
                MktCol<AccGuest>(
                    wt("gp_guest"),
                    1.5f,
                    key = { it.name.lowercase() },
                    content = { t -> MktNameCell(t.name, t.phone) },
                ),
                MktCol<AccGuest>(
                    wt("guests_col_phone"),
                    1.3f,
                    key = { it.phone },
                    content = { t -> MktText(t.phone.ifBlank { "—" }) },
                ),
                MktCol<AccGuest>(
                    wt("gp_balance"),
                    1.2f,
                    true,
                    key = { it.balance },
                    content = { t -> BalanceAmountCell(t.balance) },
                ),
                MktCol<AccGuest>(
                    wt("gp_limit"),
                    0.9f,
                    true,
                    key = { it.limit },
                    content = { t -> MktMono(Mkt.money(t.limit)) },
                ),
                MktCol<AccGuest>(
                    wt("gp_available"),
                    0.9f,
                    true,
                    key = { it.available },
                    content = { t -> MktMono(Mkt.money(t.available)) },
                ),
                MktCol<AccGuest>(
                    "",
                    0.8f,
                    true,
                    content = AccountsScreenAccountsScreenClosure3x1x1x3x6(
                        canTopup,
                        canLimit,
                        topup,
                        limitOf,
                        statementOf,
                    ),
                ),
            )
            // Clicking a row sets statementOf, the same effect as the always-present statement
            // menu item.
            MktTable(
                guests,
                cols,
                2,
                onRowClick = { statementOf.value = it },
                rowMenu = { t ->
                    buildList {
                        // The label follows the sign of the balance: -5 shows the debt-payment
                        // text, while 0 or 12 shows the top-up text; both set topup.
                        if (canTopup) add(
                            menuItem(if (t.balance < 0) wt("ac_pay_debt") else wt("ac_topup")) {
                                topup.value = t
                            }
                        )
                        if (canLimit) add(menuItem(wt("ac_limit")) { limitOf.value = t })
                        // The statement item is added regardless of permissions, so the menu never
                        // ends up empty.
                        add(menuItem(wt("ac_statement")) { statementOf.value = t })
                    }
                },
            )
        }
    }
}

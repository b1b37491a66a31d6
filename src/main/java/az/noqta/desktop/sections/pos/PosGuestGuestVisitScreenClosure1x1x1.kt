/*
 * Renders the guest visit card body in Compose: input fields bound to caller-owned MutableState
 * values, a stamp checkbox, a hint and an error line, then summary tiles and wallet buttons once
 * last holds a result. The class keeps no state of its own. Every value it shows is read back on
 * recomposition, so writes from the fields or from submitGuestVisit redraw the card.
 * submitGuestVisit receives the same state holders, so the form and its result share one source.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.openWeb as openUrl
import az.noqta.desktop.core.Backend

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/* ===== Card body of the guest visit screen: visit form, loyalty options and the last visit result. ===== */
internal class PosGuestGuestVisitScreenClosure1x1x1(
    private val scope: CoroutineScope,
    private val bid: Int,
    private val phone: MutableState<String>,
    private val name: MutableState<String>,
    private val amount: MutableState<String>,
    private val points: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stamp: MutableState<Boolean>,
    private val last: MutableState<JsonObject?>,
    ) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

        @Composable
        override fun invoke(card: ColumnScope) {

            /* --- log a visit --- */
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                // Phone text is stored unchanged, and its length alone gates the submit button
                // below.
                PosPhoneField(wt("guest_phone_label"), phone.value, { v -> phone.value = v }, modifier = Modifier.width(220.dp))
                DField(wt("guest_name_label"), name.value, { v -> name.value = v }, modifier = Modifier.width(220.dp))
                // Amount and points edits go through decimalFilter before being stored, so the
                // state only holds what that filter returns.
                DField(wt("guest_amount_label"), amount.value, { v -> amount.value = decimalFilter(v) }, modifier = Modifier.width(150.dp), placeholder = "0.00",
                    mono = true)
                DField(wt("guest_add_points_label"), points.value, { v -> points.value = decimalFilter(v) }, modifier = Modifier.width(150.dp), placeholder = "0",
                    mono = true)
                // Kept as a lambda so the submit runs only on click, and it passes the state
                // holders themselves rather than their current values.
                val onLog = {
                    submitGuestVisit(scope = scope, busy = busy, phone = phone, error = error, bid = bid, name = name, amount = amount, points = points, stamp = stamp, last = last)
                }
                // Enabled once the phone text reaches 9 characters: 8 typed digits keep it
                // disabled and the ninth enables it.
                DButton(wt("guest_log_submit"), Icons.Outlined.Check, BtnKind.Primary, enabled = phone.value.length >= 9, busy = busy.value, onClick = onLog)
            }
            // The checkbox only flips stamp, which is read when a visit is submitted.
            DCheck(wt("guest_add_stamp_label"), stamp.value, onChange = { v -> stamp.value = v })
            PosHint(wt("guest_loyalty_hint"))
            PosError(error.value)

            /* --- last visit result + wallet links --- */
            last.value?.let { res ->
                HorizontalDivider(color = NQ.border)
                // Capped at 720 dp so the three equally weighted tiles do not stretch across a
                // wide window.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.widthIn(max = 720.dp)) {
                    DKpi(wt("guests_col_visits"), i(res, "visit_count").toString(), modifier = Modifier.weight(1f))
                    DKpi(wt("guests_col_spent"), moneyAzn(d(res, "total_spent")), modifier = Modifier.weight(1f), accent = NQ.orange)
                    // For example, points 0 with stamps 4 shows 4, while points 12.5 shows
                    // numText(12.5).
                    DKpi(
                        wt("guests_col_progress"),
                        // points when positive, otherwise the stamp count
                        if (d(res, "points") > 0.0) numText(d(res, "points")) else i(res, "stamps").toString(),
                        modifier = Modifier.weight(1f),
                        accent = NQ.amberText,
                    )
                }
                // Each wallet button appears only when sn returns a non-null path, which is
                // appended to a fixed base, passed through Backend.url and opened on click.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    sn(res, "pass_url")?.let { href ->
                        WalletButton(Icons.Outlined.Wallet, wt("guest_wallet_link_text"), { openUrl(Backend.url("https://shop.example$href")) })
                    }
                    // Checked independently of the first link, so either, both or neither button
                    // may show.
                    sn(res, "google_pass_url")?.let { href ->
                        WalletButton(Icons.Outlined.AccountBalanceWallet, wt("guest_google_wallet_link_text"), { openUrl(Backend.url("https://shop.example$href")) })
                    }
                }
            }
        }
    }

/*
 * Two Compose dialogs work on a single order. GuestDialog loads a guest card straight from the
 * digits of the order's phone, or falls back to a debounced phone search. Picking a search result,
 * or quick-adding a new guest from the typed number, updates the order's phone and serial and then
 * calls onAttached. The card view shows badges, stat tiles, the stamp block, loyalty progress and
 * favorites, and a stamp redeem reloads the card. GuestsDialog keeps the guest count and each
 * line's seat in local state and writes to the repository only on save: the guest count first,
 * then each changed seat.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.staff.ui.Pill
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.GuestCardDto
import az.noqta.desktop.staff.data.remote.GuestMiniDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.staff.ui.QtyButton
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.SoftBox
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.loyalty.GuestStampBlock
import az.noqta.desktop.ui.loyalty.GuestStampCard
import az.noqta.desktop.ui.loyalty.redeemGuestReward
import az.noqta.desktop.ui.kit.DBadge

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Whole values print without decimals and others print with two, always with a dot because of
 * Locale.US, so 5.0 gives "5" and 2.5 gives "2.50".
 */
private fun pct(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else String.format(Locale.US, "%.2f", v)

/**
 * Gost kartı modalı. Sifarişin telefonunda 7+ rəqəm varsa kart birbaşa yüklənir; yoxdursa və ya
 * kart tapılmasa — telefonla axtarış siyahısı. Seçilən gost sifarişə bağlanır.
 */
@Composable
fun GuestDialog(
    order: OrderDto,
    onAttached: (GuestMiniDto) -> Unit,
    onDismiss: () -> Unit,
) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()

    // Only digit characters are kept and a null phone becomes empty, so "(12) 345-67" gives
    // "1234567", which is seven digits and enough to load the card directly.
    val digits = order.phone.orEmpty().filter { it.isDigit() }

    // The plain remember has no key, so this starting mode is fixed at first composition and a
    // later change to order.phone does not re-decide it.
    val searching = remember { mutableStateOf(digits.length < 7) } // 7+ rəqəm → avtomatik kart
    // Stays null until the direct load succeeds; while it is null the card branch shows a spinner.
    val card = remember { mutableStateOf<GuestCardDto?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // --- çoxlu nəticə üçün ---
    val query = remember { mutableStateOf("") }
    // Holds the latest search response, or an empty list when the query is shorter than three
    // characters.
    val results = remember { mutableStateOf<List<GuestMiniDto>>(emptyList()) }
    // Disables the result rows and the new-guest button while a request runs. It is reset only on
    // error, because on success control passes to onAttached.
    val attaching = remember { mutableStateOf(false) }

    /** Nəticəni sifarişə bağlayır (telefon + serial) → callback. */
    fun attach(g: GuestMiniDto) {
        // Sends this guest's phone and serial for the order. Success hands the same guest to
        // onAttached, and an error shows its message and re-enables the buttons.
        attaching.value = true; error.value = null
        scope.launch {
            when (val r = repo.orderPhoneUpdate(order.id, g.phone, g.serial)) {
                is ApiResult.Success -> onAttached(g)
                is ApiResult.Error -> { error.value = r.message; attaching.value = false }
            }
        }
    }

    /** «+ <nömrə>» — yeni gost yarat, sonra sifarişə bağla. */
    fun addNew(p: String) {
        // The guest returned by the quick-add goes straight into attach, so attaching stays true
        // across both requests, and a failure in either one shows its own message.
        attaching.value = true; error.value = null
        scope.launch {
            when (val r = repo.guestQuickAdd(p)) {
                is ApiResult.Success -> attach(r.data)               // kart serial-ı → sifarişə bağla
                is ApiResult.Error -> { error.value = r.message; attaching.value = false }
            }
        }
    }

    // Axtarış rejimi deyilsə və kart hələ yoxdursa → nömrə ilə kartı yüklə; tapılmasa → telefonla axtarış.
    LaunchedEffect(searching.value) {
        // The effect is keyed on searching, so it runs at first composition and on each change,
        // but it fetches only in card mode with no card loaded. Any error switches to search mode
        // and seeds the query with the digits, which starts the search effect below.
        if (!searching.value && card.value == null) {
            loading.value = true
            when (val r = repo.guestCard(digits)) {
                is ApiResult.Success -> card.value = r.data
                is ApiResult.Error -> { searching.value = true; query.value = digits } // matç yoxdur → telefonla axtar
            }
            loading.value = false
        }
    }

    // Axtarış (≥3 simvol, 300ms gecikmə).
    LaunchedEffect(query.value, searching.value) {
        // The effect is keyed on query and mode, so each keystroke cancels the running coroutine.
        // The 300 ms delay therefore acts as a debounce, and only input left unchanged for 300 ms
        // reaches guestSearch.
        if (!searching.value) return@LaunchedEffect
        val q = query.value.trim()
        // A trimmed query under three characters clears the old results without sending a request.
        if (q.length < 3) { results.value = emptyList(); return@LaunchedEffect }
        kotlinx.coroutines.delay(300)
        loading.value = true
        // Any non-success result becomes an empty list and no error message, so a failed search
        // looks the same as no match.
        val list = (repo.guestSearch(q) as? ApiResult.Success)?.data?.guests.orEmpty()
        results.value = list
        loading.value = false
    }

    // The title is the search title in search mode, otherwise the card's name, or the generic
    // label when the name is blank. The change action appears only in card mode and only for
    // orders that are not settled.
    SDialog(
        title = if (searching.value) tr("gcard_find_title") else card.value?.name?.takeIf { it.isNotBlank() } ?: tr("gcard_btn"),
        onDismiss = onDismiss,
        wide = 560.dp,
        error = error.value,
        // Gostu dəyiş — axtarışa qayıt, axtarış sahəsini təmizlə.
        actions = {
            if (!searching.value && !order.settled) {
                DButton(tr("gcard_change"), Icons.Outlined.PersonSearch) {
                    // Switching to search keeps the loaded card but hides it. Clearing the query
                    // makes the search effect empty the results.
                    searching.value = true; query.value = ""
                }
            }
        },
    ) {
        if (searching.value) {
            // --- Telefon / skan ilə gostu tap + sifarişə əlavə et ---
            DInput(
                value = query.value,
                onChange = { query.value = it.filter { c -> c != '\n' }.take(60) },
                placeholder = tr("gcard_find_ph"),
                leadingIcon = Icons.Outlined.QrCodeScanner,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(tr("desk_staff_scan_hint"), style = inter(12.sp, color = NQ.faint))
            if (loading.value) CircularProgressIndicator(Modifier.size(22.dp), color = NQ.tealDark, strokeWidth = 2.dp)
            // Each row is disabled while an attach or quick-add is running.
            results.value.forEach { g ->
                GuestRow(g, enabled = !attaching.value) { attach(g) }
            }
            // Only digits are kept from the query, so a scanned or formatted number is compared by
            // digits alone.
            val typed = query.value.filter { it.isDigit() }
            // The new-guest button needs at least nine typed digits and no result whose phone ends
            // with the last nine of them. For example, typed "123456789012" gives "456789012", and
            // a result phone ending in "456789012" hides the button.
            if (typed.length >= 9 && results.value.none { it.phone.endsWith(typed.takeLast(9)) }) {
                DButton(tr("gcard_new_guest", typed), Icons.Outlined.PersonAdd, BtnKind.Teal, enabled = !attaching.value) {
                    addNew(typed)
                }
            } else if (!loading.value && query.value.trim().length >= 3 && results.value.isEmpty()) {
                // The "nobody" text shows only when the new-guest button is absent, no load is
                // running, the query has at least three characters and there are no results.
                Text(tr("gcard_nobody"), style = inter(13.sp, color = NQ.gray))
            }
        } else {
            // --- Gost kartı ---
            val c = card.value
            if (c == null) {
                // This spinner covers the gap before the direct card load completes.
                CircularProgressIndicator(Modifier.size(22.dp), color = NQ.tealDark, strokeWidth = 2.dp)
            } else {
                Text(c.phone, style = inter(13.5.sp, color = NQ.gray))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (c.group.isNotBlank()) DBadge(c.group, NQ.teal50, NQ.tealDark)
                    // The status is matched against the exact strings "debtor" and "blacklisted";
                    // any other value shows no status badge.
                    if (c.status == "debtor") DBadge(tr("gcard_debtor"), NQ.dangerSoft, NQ.danger)
                    if (c.status == "blacklisted") DBadge(tr("gcard_blacklist"), NQ.dangerSoft, NQ.danger)
                    if (c.birthday_soon) DBadge(tr("gcard_birthday"), NQ.warnSoft, NQ.warn)
                }
                // The note box appears only for a non-null, non-blank note.
                if (!c.note.isNullOrBlank()) SoftBox { Text(c.note, style = inter(12.5.sp, color = NQ.text2)) }

                // Statistika kartları.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Tile(c.visits.toString(), tr("gcard_visits"), Modifier.weight(1f))
                    Tile(formatAzn(c.avg_check), tr("gcard_avg"), Modifier.weight(1f))
                    Tile(formatAzn(c.total_spent), tr("gcard_spent"), Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cashback guests see their points as money, and everyone else sees them
                    // through pct.
                    if (c.cashback) Tile(formatAzn(c.points), tr("payment_cashback"), Modifier.weight(1f))
                    else Tile(pct(c.points), tr("gcard_points"), Modifier.weight(1f))
                    Tile(formatAzn(c.acc_balance), tr("gcard_balance"), Modifier.weight(1f))
                }

                // The stamp block appears only when the card has a stamp_card configuration. It
                // combines the guest's stamps and rewards with the configured count and reward.
                c.stamp_card?.let {
                    GuestStampBlock(
                        cfg = c.id,
                        card = GuestStampCard(c.stamps, it.count, it.reward, c.rewards),
                        onRedeem = {
                            scope.launch {
                                // After the redeem call the card is reloaded by the same digits. A
                                // failed reload leaves the shown card unchanged.
                                redeemGuestReward(c.id)
                                (repo.guestCard(digits) as? ApiResult.Success)?.data?.let { card.value = it }
                            }
                        },
                    )
                }

                // Növbəti səviyyəyə qədər.
                c.loyalty?.takeIf { it.enabled }?.next?.let { next ->
                    Text(
                        tr("gcard_to_next", formatAzn(c.loyalty.to_next), next.name),
                        style = inter(13.sp, color = NQ.gray),
                    )
                }

                // The favorites section is skipped when the list is empty and shows at most the
                // first five entries.
                if (c.favorites.isNotEmpty()) {
                    HorizontalDivider(color = NQ.border)
                    Text(tr("gcard_favorites"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                    c.favorites.take(5).forEach { fv -> Kv(fv.title, "×${fv.qty}") }
                }
            }
        }
    }
}

/** Axtarış nəticəsinin bir sətri — adı/telefonu/səviyyəsi göstərir, kliklənəndə əlavə olunur. */
@Composable
private fun GuestRow(g: GuestMiniDto, enabled: Boolean, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and clickable, so the hover state drives the
    // background. Passing a null indication removes the press ripple.
    val src = remember { MutableInteractionSource() }
    val hover = src.collectIsHoveredAsState()
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (hover.value) NQ.teal50 else NQ.grayLight)
            .hoverable(src)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // A blank name shows as "—", and a blank phone is dropped along with its separator.
        Text(
            listOf(g.name.ifBlank { "—" }, g.phone).filter { it.isNotBlank() }.joinToString(" · "),
            style = inter(14.sp, FontWeight.SemiBold, NQ.black),
        )
        // Blank levels and the birthday flag, when not set, become null and are dropped by
        // listOfNotNull. The points part is added only when points are above zero, as money for
        // cashback guests and through pct for the rest.
        Text(
            listOfNotNull(
                g.level.ifBlank { null },
                "${tr("gcard_visits")} ${g.visits}",
                g.points.takeIf { it > 0 }?.let { if (g.cashback) "${tr("payment_cashback")} ${formatAzn(it)}" else "${tr("gcard_points")} ${pct(it)}" },
                if (g.birthday_soon) tr("gcard_birthday") else null,
            ).joinToString(" · "),
            style = inter(12.sp, color = NQ.gray),
        )
        if (!g.note.isNullOrBlank()) Text(g.note, style = inter(12.sp, color = NQ.text2))
    }
}

/** Kart ədəd bəndi (böyük rəqəm + altında başlıq). */
@Composable
private fun Tile(value: String, label: String, modifier: Modifier) {
    // Both texts are limited to one line, so long values do not wrap inside the fixed-weight
    // tiles.
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(NQ.grayLight)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(value, style = inter(16.sp, FontWeight.Bold, NQ.black), maxLines = 1)
        Text(label, style = inter(11.5.sp, color = NQ.gray), maxLines = 1)
    }
}

/**
 * Qonaq sayı və hər məhsul sətrinin oturacağı modalı.
 * «Saxla» dəyişiklikləri yazır; xəta olmasa [onSaved] çağırılır.
 */
@Composable
fun GuestsDialog(
    order: OrderDto,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()

    // Yalnız məhsul sətirləri (delivery sətirləri atlanır).
    val lines = remember(order) { order.items.filter { it.type != "delivery" } }
    // The starting count is the larger of order.guests (null as 0) and the highest seat any line
    // uses. For example, 2 guests with one line on seat 3 starts at 3, so no existing seat is out
    // of range when the dialog opens.
    val guests = remember { mutableStateOf(maxOf(order.guests ?: 0, lines.maxOfOrNull { it.seat ?: 0 } ?: 0)) }
    /** İndeksə görə sətrin oturacağı SEÇİMDƏ (yadda yox) — yalnız «Saxla» basılanda yazılır. */
    val seats = remember { mutableStateMapOf<Int, Int>().apply { lines.forEachIndexed { i, ln -> put(i, ln.seat ?: 0) } } }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun save() {
        // The seats map is keyed by index into the filtered lines and starts from each line's
        // seat, with null as 0.
        saving.value = true; error.value = null
        scope.launch {
            // The count is sent only if it differs from the order's own value, with null treated
            // as 0.
            if (guests.value != (order.guests ?: 0)) {
                (repo.orderGuests(order.id, guests.value) as? ApiResult.Error)?.let { error.value = it.message }
            }
            // Each line's chosen seat is clamped to the current count. For example, lowering the
            // count from 3 to 1 turns a chosen seat 3 into 1 before the comparison.
            lines.forEachIndexed { i, ln ->
                val s = (seats[i] ?: 0).coerceAtMost(guests.value)
                // A seat is sent only when it changed and no earlier request failed. Lines are
                // identified by title and note, and after the first error the loop keeps running
                // but sends nothing more.
                if (error.value == null && s != (ln.seat ?: 0)) {
                    (repo.orderLineSeat(order.id, ln.title, ln.note.orEmpty(), s) as? ApiResult.Error)?.let { error.value = it.message }
                }
            }
            saving.value = false
            // onSaved is called only when every request succeeded. On failure the dialog stays
            // open and shows the message.
            if (error.value == null) onSaved()
        }
    }

    // The confirm button is disabled and shows progress while a save runs, so a double click
    // cannot start a second save.
    SDialog(
        title = tr("ts_guests_title"),
        onDismiss = onDismiss,
        confirm = tr("ts_save"),
        onConfirm = { save() },
        confirmEnabled = !saving.value,
        confirming = saving.value,
        wide = 600.dp,
        error = error.value,
    ) {
        // --- Qonaq sayı (0..30) ---
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("ts_guests_count"), style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                modifier = Modifier.weight(1f))
            // The count ranges from 0 to 30. Lowering it leaves the seats map unchanged, so a seat
            // above the new count shows no selected chip until it is clamped on save.
            QtyButton(Icons.Outlined.Remove) { guests.value = (guests.value - 1).coerceAtLeast(0) }
            Text(guests.value.toString(), style = inter(18.sp, FontWeight.Bold, NQ.black),
                modifier = Modifier.padding(horizontal = 14.dp))
            QtyButton(Icons.Outlined.Add) { guests.value = (guests.value + 1).coerceAtMost(30) }
        }
        Text(tr("ts_guests_hint"), style = inter(12.sp, color = NQ.gray))

        // --- Hər məhsula oturacaq seçimi ---
        if (guests.value > 0) lines.forEachIndexed { i, ln ->
            HorizontalDivider(color = NQ.border)
            // Seat pickers appear only while the count is above zero. Each header shows the
            // quantity, the title and, when present, the note in parentheses.
            Text("${ln.qty} × ${ln.title}${ln.note?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}",
                style = inter(13.5.sp, FontWeight.Medium, NQ.black))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips run from 0, which means shared, up to the current count, and tapping one
                // changes only the local map.
                SeatChips(guests, seats, i)
            }
        }
    }
}

/** One pill per seat (0 = shared) for line [i]; picking one stores it for the save. */
@Composable
private fun SeatChips(guests: MutableState<Int>, seats: SnapshotStateMap<Int, Int>, i: Int) {
    (0..guests.value).forEach { n ->
        Pill(if (n == 0) tr("ts_seat_shared") else "${tr("ts_guest")} $n", seats[i] == n, onClick = { seats[i] = n })
    }
}

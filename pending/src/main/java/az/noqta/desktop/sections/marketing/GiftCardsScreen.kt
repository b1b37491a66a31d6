package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.b
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.launch

/** Opens a WhatsApp chat with the buyer's phone, prefilled with the card's value and link. */
private fun giftWhatsapp(c: Gift) {
    // Only digits of the buyer phone are kept for the wa.me path, so "+994 50-123" becomes
    // "99450123"; URLEncoder turns spaces into "+", which is rewritten to "%20".
    val text = wt("gc_wa_text", Mkt.money(c.nominal)) + " " + c.url
    Mkt.open(
        "https://wa.me/" + c.buyerPhone.filter { it.isDigit() } +
            "?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    )
}

/**
 * Any status other than the three known ones falls through to red.
 */
private fun statusColor(s: String): Color = when (s) {
    "active" -> NQ.green
    "expired" -> NQ.orangeDark
    "used" -> NQ.gray
    else -> NQ.red
}

@Composable
@Suppress("LongMethod")
fun GiftCardsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var applied by remember { mutableStateOf("") }
    var issuing by remember { mutableStateOf(false) }
    // Kept as MutableState objects so the list content can read and clear them, while the
    // delegated vars serve this function.
    val justIssuedState = remember { mutableStateOf<Gift?>(null) }
    var justIssued by justIssuedState
    val historyOfState = remember { mutableStateOf<Gift?>(null) }
    var historyOf by historyOfState
    val voidingState = remember { mutableStateOf<Gift?>(null) }
    var voiding by voidingState

    // Keyed on applied, not query, so typing alone never refetches; the list loads again only when
    // a search is applied or reload is called.
    val (state, reload) = rememberLoad(applied) {
        MktPanelInfo.load()
        val params = buildMap {
            // An empty applied search sends no "q" parameter at all rather than an empty one.
            if (applied.isNotEmpty()) put("q", applied)
        }
        Api.get("panel/giftcard-list", params)
    }
    val data = state.loaded?.obj()
    val cards = data?.os("cards")?.map(Gift::of) ?: emptyList()
    val canVoid = data?.b("can_void") ?: false

    DPage(
        title = wt("nav_giftcards"),
        lead = wt("gc_lead"),
        actions = {
            DInput(query, { query = it }, Modifier.width(220.dp),
                placeholder = wt("gc_search_ph"), leadingIcon = Icons.Outlined.Search,
                onEnter = { applied = query.trim() })
            DButton(wt("cr_show"), Icons.Outlined.Search, onClick = {
                if (applied == query.trim()) reload() else applied = query.trim()
            })
            DExportButton("giftcards", listOf(
                wt("gc_code"), wt("gc_nominal"), wt("gc_balance"),
                wt("gc_status"), wt("gc_valid_until"), wt("gc_recipient"), wt("gc_sold"),
            ), {
                // The export builds rows from the list as last loaded, so an unapplied search
                // query does not change the file; amounts use Locale.US so the decimal separator
                // is always a dot, e.g. 25.5 becomes "25.50".
                cards.map { c ->
                    listOf(
                        c.code, "%.2f".format(Locale.US, c.nominal),
                        "%.2f".format(Locale.US, c.balance),
                        wt("gc_state_${c.status}"), Mkt.dmy(c.expires), c.who,
                        c.created + " · " + wt("gc_m_${c.soldMethod}"),
                    )
                }
            })
            DButton(wt("gc_issue_title"), Icons.Outlined.Add, BtnKind.Primary,
                enabled = ctx.branchId > 0, onClick = { issuing = true })
        },
    ) {
        // The loaded card list, with the freshly issued card and the history / void actions
        DLoad(
            state, reload,
            GiftCardsScreenGiftCardsScreenClosure3x1(
                data, justIssuedState, cards, canVoid, historyOfState, voidingState,
            ),
        )
    }

    // Issuing needs a branch: the button stays disabled while ctx.branchId is zero or less.
    if (issuing) {
        IssueSheet(
            branchId = ctx.branchId,
            canVoid = canVoid,
            onDismiss = { issuing = false },
            onIssued = { c -> justIssued = c; reload() },
        )
    }
    historyOf?.let { c ->
        HistorySheet(c, onDismiss = { historyOf = null })
    }
    // The dialog is cleared before the reload starts, so a second confirm cannot fire for the same
    // card.
    voiding?.let { c ->
        DConfirm(
            title = wt("gc_void_btn"),
            message = wt("gc_void_confirm", c.code, Mkt.money(c.balance)),
            confirmLabel = wt("gc_void_btn"), danger = true,
            onDismiss = { voiding = null },
            onConfirm = {
                voiding = null
                scope.launch { reload() }
            },
        )
    }
}

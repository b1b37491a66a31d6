/*
 * Renders the promo-code admin screen: it loads the categories, the panel info and the promo list,
 * and shows the list through a loading wrapper. Each dialog is driven by its own remembered state
 * holder. The "new code" and "new batch" flags open terms sheets, shownBatch opens a sheet of
 * generated codes, and deleting opens a confirmation. Bumping tick reruns the load effect and
 * refetches all three sources. The single-code sheet and each delete instead replace the list
 * state directly.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonObject
import kotlinx.coroutines.launch

internal val Mono: GenericFontFamily = FontFamily.Monospace

@Composable
fun PromoCodesScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<List<PCode>>>(Loadable.Loading) }
    val cats = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val info = remember { mutableStateOf<MktPanelInfo?>(null) }
    val tick = remember { mutableStateOf(0) }
    // The effect reruns on every tick change. Failed category or info requests are skipped, so the
    // previous values stay. The list is fetched last, so categories are already set when terms are
    // rendered.
    LaunchedEffect(tick.value) {
        (Api.get("panel/category-list") as? ApiResult.Ok)?.let { cats.value = objs(it.result) }
        (MktPanelInfo.load())?.let { info.value = it }
        state.value = Api.get("panel/promo-list").load(PromoCodesScreenPromoCodesScreenClosure1x1x3(PCode.Companion))
    }
    // Before loading finishes, or after a failure, the export sees an empty list.
    val list = state.value.loaded ?: emptyList()

    // Readable terms of a code, resolved against the loaded categories.
    fun terms(c: PCode): String = c.termsText(cats.value)

    val newSingle = remember { mutableStateOf(false) }
    val newBatch = remember { mutableStateOf(false) }
    val shownBatch = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    val deleting = remember { mutableStateOf<Pair<Int?, String?>?>(null) } // (promoId, batchId null = single)

    DPage(
        wt("nav_promocodes"), wt("pc_lead"),
        actions = {
            DExportButton(
                "promocodes",
                listOf(wt("pc_code"), wt("pc_terms"), wt("pc_uses"), wt("pc_revenue"), wt("pc_discount_given"), wt("pc_new_guests")),
                rows = {
                    list.map {
                        // Locale.US keeps a dot as the decimal separator whatever the system
                        // locale is, so 12.5 is exported as "12.50".
                        listOf(
                            it.code, terms(it), it.usesText, "%.2f".format(java.util.Locale.US, it.revenue),
                            "%.2f".format(java.util.Locale.US, it.discountGiven), it.newGuests.toString(),
                        )
                    }
                },
            )
            DButton(wt("pc_new_batch"), Icons.Outlined.Layers, onClick = { newBatch.value = true })
            DButton(wt("pc_new_code"), Icons.Outlined.Add, kind = BtnKind.Primary, onClick = { newSingle.value = true })
        },
    ) {
        // Retry only increments tick, which restarts the effect above.
        DLoad(
            state.value, onRetry = { tick.value++ },
            PromoCodesScreenPromoCodesScreenClosure3x2(scope, cats, info, state, deleting, shownBatch),
        )
    }
    if (newSingle.value) {
        // The value the sheet hands back is wrapped in ApiResult.Ok and parsed with the same PCode
        // parser as a fetch, so it replaces the list without a new request.
        TermsSheet(true, cats.value, { newSingle.value = false }, { given ->
            state.value = ApiResult.Ok(given, null).load(PromoCodesScreenPromoCodesScreenClosure1x1x3(PCode.Companion))
        })
    }
    if (newBatch.value) {
        // A non-null pair becomes the sheet title plus its code list, so "B7" with 25 codes gives
        // the title "B7-25". When promoBatch returns null, no sheet opens and the screen reloads
        // instead.
        TermsSheet(false, cats.value, { newBatch.value = false }, { given ->
            shownBatch.value = promoBatch(given)?.let { "${it.first}-${it.second.size}" to it.second }
                ?: run { tick.value++; null }
        })
    }
    shownBatch.value?.let { (b, codes) ->
        DSheet(b, { shownBatch.value = null }, width = 440.dp, actions = {
            DButton(wt("gc_copy"), Icons.Outlined.ContentCopy, onClick = {
                Mkt.copy(codes.joinToString("\n") { it.removeSuffix(" ✓") })
            })
        }) {
            SelectionContainer(content = PromoCodesScreenPromoCodesScreenClosure8x3x1(codes))
        }
    }
    // The id and the batch are read from the pair. A null batch means a single-code delete.
    deleting.value?.let { (id, batch) ->
        DConfirm(
            title = if (batch == null) wt("promo_delete_btn") else wt("pc_delete_batch"),
            message = wt("pc_delete_confirm"), confirmText = wt("promo_delete_btn"),
            destructive = true, onDismiss = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                scope.launch {
                    // The post result is not inspected. Either way, the list is refetched next.
                    if (batch == null) Api.post("panel/promo/delete", mapOf("promo_id" to id)) else Api.post("panel/promo/delete-batch", mapOf("batch_id" to batch))
                    state.value = Api.get("panel/promo-list").load(PromoCodesScreenPromoCodesScreenClosure1x1x3(PCode.Companion))
                }
            },
        )
    }
}

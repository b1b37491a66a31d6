
/*
 * Posts dish editor data to the panel API: technical card lines with heat loss and yield, or the
 * chosen modifier group ids. Both save functions follow one pattern. They set busy and clear err
 * synchronously, launch a coroutine for the post, then clear busy once it returns. On success they
 * show a toast and call onClose(true); on failure they write the message into err.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun saveTechCard(
    lines: SnapshotStateList<TcLine>,
    scope: CoroutineScope,
    ings: List<MIng>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    dish: MItem,
    onClose: (Boolean) -> Unit,
    heatLoss: MutableState<String>,
    yieldQty: MutableState<String>,
) {
    // lines without an ingredient or a valid quantity are skipped
    val arr = lines.mapNotNull { l -> val q = qty(ings, l); if (l.ingId > 0 && q != null) linkedMapOf("ingredient_id" to l.ingId, "qty" to q, "loss_pct" to (mNum(l.loss) ?: 0.0), "in" to l.unitKey) else null }
    busy.value = true; err.value = null
    scope.launch {
        // An empty heat loss field sends "0", as does text that mNum cannot parse. An unparseable
        // yield sends an empty string instead.
        val r = Api.post("panel/techcard-save", mapOf("menu_id" to dish.id, "ingredients" to mJson(arr), "heat_loss_pct" to (if (heatLoss.value.isEmpty()) "0" else mNum(heatLoss.value)?.let { mq(it) } ?: "0"), "yield" to (mNum(yieldQty.value)?.let { mq(it) } ?: "")))
        busy.value = false
        // A blank server message falls back to the wt("techcard_save_failed") text.
        when (r) { is ApiResult.Ok -> { Toast.show(wt("techcard_saved")); onClose(true) }; is ApiResult.Err -> err.value = r.message.ifBlank { wt("techcard_save_failed") } }
    }
}

private fun closeHistory(onClose: (Boolean) -> Unit, history: MutableState<Boolean>) { history.value = false; onClose(true) }

// ── Modifier groups per dish ──
internal fun saveDishMods(ordered: SnapshotStateList<JsonObject>, scope: CoroutineScope, picked: MutableState<Set<Int>>, busy: MutableState<Boolean>, err: MutableState<String?>, dish: MItem, onClose: (Boolean) -> Unit) {
    // The ids keep the order of ordered, not of picked. For example, ordered ids 5,2,9 with picked
    // {9,5} gives "5,9", and an empty selection sends "".
    val ids = ordered.filter { it.i("id") in picked.value }.joinToString(",") { it.i("id").toString() }
    busy.value = true; err.value = null
    scope.launch {
        val r = Api.post("panel/menu-modgroups-save", mapOf("menu_id" to dish.id, "ids" to ids))
        busy.value = false
        // Unlike the tech card save, a blank error message is stored unchanged.
        when (r) { is ApiResult.Ok -> { Toast.show(wt("mod_saved")); onClose(true) }; is ApiResult.Err -> err.value = r.message }
    }
}

package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Hall map: the branch's tables by zone on a 1000×625 scene (drag to move, the corner to resize),
 * the tables not placed yet, the selected table's details, and the branch's tech PIN. Tables come
 * from `panel/table-list`; the layout is saved with `panel/table-layout-save` (Ctrl+S too).
 */
@Composable
fun HallMapScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    val tables = remember { mutableStateListOf<HMTable>() }
    val extraZones = remember { mutableStateListOf<String>() }
    val zone = remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf<Int?>(null) }
    val fName = remember { mutableStateOf("") }
    val fSeats = remember { mutableStateOf("4") }
    val fZone = remember { mutableStateOf("") }
    val newZone = remember { mutableStateOf("") }
    val zonePrompt = remember { mutableStateOf(false) }
    val deleteId = remember { mutableStateOf<Int?>(null) }
    val applying = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val dirty = remember { mutableStateOf(false) }
    val pinSet = remember { mutableStateOf<Boolean?>(null) }
    val pin = remember { mutableStateOf("") }
    val pinBusy = remember { mutableStateOf(false) }
    var state by remember { mutableStateOf<Loadable<Boolean>>(Loadable.Loading) }
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(bid, tick) {
        if (bid <= 0) return@LaunchedEffect
        state = Loadable.Loading
        state = when (val r = Api.get("panel/table-list", mapOf("branch_id" to bid))) {
            is ApiResult.Err -> Loadable.Failed(r.message)
            is ApiResult.Ok -> {
                tables.clear(); tables += objs(r.result).map { HMTable.from(it) }
                zone.value = zones(tables, extraZones).firstOrNull().orEmpty()
                dirty.value = false
                Loadable.Loaded(true)
            }
        }
        pinSet.value = (Api.get("panel/tech-pin-status", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { obj(it.result).b("set") }
    }

    DPage(wt("nav_set_hallmap"), wt("hallmap_lead"), {
        DButton(wt("hallmap_add_zone"), Icons.Outlined.Add) { newZone.value = ""; zonePrompt.value = true }
        DButton(wt("hallmap_add_table"), Icons.Outlined.Add) { addTable(bid, scope, tables, zone, dirty, selectedId, fName, fSeats, fZone) }
        DButton(wt("hallmap_save"), Icons.Outlined.Check, BtnKind.Primary, enabled = dirty.value, loading = saving.value) {
            saveLayout(bid, tables, scope, saving, dirty)
        }
    }) {
        if (bid <= 0) { SetNoBranch(); return@DPage }
        DLoad(state, { tick++ }) {
            HallMapHallMapScreenClosure3x2(bid, scope, tables, saving, dirty, extraZones, zone, selectedId, fName, fSeats, fZone,
                newZone, zonePrompt, deleteId, applying, pinSet, pin, pinBusy)(it)
        }
    }

    if (zonePrompt.value) DSheet(
        title = wt("hallmap_add_zone"), onClose = { zonePrompt.value = false }, saveLabel = wt("hallmap_add_zone"), canSave = newZone.value.isNotBlank(),
        onSave = {
            val z = newZone.value.trim()
            if (z !in zones(tables, extraZones)) extraZones += z
            zone.value = z
            zonePrompt.value = false
        },
    ) { DField(wt("hallmap_zone"), newZone.value, { newZone.value = it.take(40) }) }

    deleteId.value?.let { id ->
        DConfirm(wt("hallmap_delete_table"), tables.firstOrNull { it.id == id }?.name, wt("hallmap_delete_table"), true, { deleteId.value = null }) {
            deleteId.value = null
            scope.launch { HallMapHallMapScreenClosure8x3x1x1(id, tables, selectedId, fName, fSeats, fZone)(this) }
        }
    }
}

/** The editor: zone tabs, the scene, the unplaced tables, the selected table's details and the tech PIN. */
internal class HallMapHallMapScreenClosure3x2x2x1(
    private val tables: SnapshotStateList<HMTable>,
    private val extraZones: SnapshotStateList<String>,
    private val zone: MutableState<String>,
    private val selectedId: MutableState<Int?>,
    private val fName: MutableState<String>,
    private val fSeats: MutableState<String>,
    private val fZone: MutableState<String>,
    private val newZone: MutableState<String>,
    private val zonePrompt: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val deleteId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val applying: MutableState<Boolean>,
    private val pinSet: MutableState<Boolean?>,
    private val bid: Int,
    private val pin: MutableState<String>,
    private val pinBusy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        val zs = zones(tables, extraZones)
        if (zs.isNotEmpty()) SetSegmented(zs.map { it to zoneLabel(it) }, zone.value) {
            zone.value = it; select(tables, selectedId, fName, fSeats, fZone, null)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BoxWithConstraints(
                    Modifier.fillMaxWidth().aspectRatio(1000f / 625f).clip(RoundedCornerShape(12.dp))
                        .background(NQ.white).border(1.dp, NQ.border, RoundedCornerShape(12.dp)),
                ) {
                    HallMapHallMapScreenClosure3x2x2x1x2x1(tables, selectedId, fName, fSeats, fZone, zone, dirty, deleteId)(this)
                }
                val unplaced = tables.filter { it.zone == zone.value && !it.placed }
                if (unplaced.isNotEmpty()) {
                    Text(wt("hallmap_unplaced"), style = inter(13.sp, FontWeight.SemiBold, NQ.gray))
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        HallMapBoxContent(unplaced, tables, zone, dirty, selectedId, fName, fSeats, fZone)(this)
                    }
                }
            }
            SetCard(Modifier.width(280.dp)) {
                HallMapDetailContent(tables, selectedId, fName, fSeats, extraZones, fZone, dirty, scope, applying, zone, deleteId)
            }
        }
        SetCard(Modifier.fillMaxWidth(), wt("techpin_title"), content = HallMapHallMapScreenClosure3x2x2x1x4(pinSet, bid, scope, pin, pinBusy))
    }
}

/** One table on the scene: drag to move, the corner to resize, tap to select. */
@Composable
internal fun TableNode(
    t: HMTable, selected: Boolean, scDp: Float, density: Float,
    onSelect: () -> Unit, onMove: (Double, Double) -> Unit, onResize: (Double, Double) -> Unit, onClick: () -> Unit,
    onDirty: () -> Unit, getLatest: () -> HMTable?, onUnplace: () -> Unit, onDeleteRequest: () -> Unit,
) {
    val cur = rememberUpdatedState(getLatest)
    val scale = rememberUpdatedState(scDp * density)
    val shape = if (t.round) CircleShape else RoundedCornerShape(8.dp)
    Box(
        Modifier.offset(((t.x ?: 0.0) * scDp).dp, ((t.y ?: 0.0) * scDp).dp)
            .size((t.w * scDp).dp, (t.h * scDp).dp).clip(shape)
            .background(if (selected) NQ.teal50 else NQ.grayLight)
            .border(if (selected) 2.dp else 1.dp, if (selected) NQ.tealDark else NQ.border, shape)
            .pointerInput(t.id, HallMapTableNodeClosure2x1x1(onSelect, cur, onDirty, onMove, scale))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(t.name, style = inter(13.sp, FontWeight.SemiBold, NQ.black), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (t.seats > 0) Text("${t.seats}", style = inter(11.sp, color = NQ.gray))
        }
        if (selected) Box(
            Modifier.align(Alignment.BottomEnd).size(14.dp).background(NQ.tealDark)
                .pointerInput(t.id, HallMapTableNodeClosure2x3x2x1(onSelect, cur, onDirty, onResize, scale)),
        )
    }
}

/** Grid step of the scene. */
internal fun snap(v: Double): Double = (v / 10.0).roundToInt() * 10.0

internal fun clamp(v: Double, lo: Double, hi: Double): Double = v.coerceIn(lo, maxOf(lo, hi))

/** The zones of the tables, then the zones added here that hold no table yet. */
internal fun zones(tables: List<HMTable>, extraZones: List<String>): List<String> =
    (tables.map { it.zone } + extraZones).distinct()

internal fun zoneLabel(z: String): String = z.ifBlank { wt("hallmap_zone_main") }

/** Selects table [id] into the form, or clears the selection and the form when null. */
internal fun select(
    tables: List<HMTable>, selectedId: MutableState<Int?>, fName: MutableState<String>, fSeats: MutableState<String>,
    fZone: MutableState<String>, id: Int?,
) {
    val t = id?.let { i -> tables.firstOrNull { it.id == i } }
    selectedId.value = t?.id
    fName.value = t?.name.orEmpty()
    fSeats.value = t?.seats?.toString() ?: "4"
    t?.let { fZone.value = it.zone }
}

/** Puts table [id] on the scene of the shown zone, at the first free grid spot, and selects it. */
internal fun place(
    tables: SnapshotStateList<HMTable>, zone: MutableState<String>, dirty: MutableState<Boolean>, selectedId: MutableState<Int?>,
    fName: MutableState<String>, fSeats: MutableState<String>, fZone: MutableState<String>, id: Int,
) {
    val idx = tables.indexOfFirst { it.id == id }
    if (idx < 0) return
    val t = tables[idx]
    val taken = tables.filter { it.placed && it.zone == zone.value && it.id != id }
    var spot = 20.0 to 20.0
    search@ for (y in 0 until 5) for (x in 0 until 7) {
        val px = 20.0 + x * 140; val py = 20.0 + y * 120
        if (px + t.w > 1000 || py + t.h > 625) continue
        if (taken.none { o -> px < o.x!! + o.w && o.x < px + t.w && py < o.y!! + o.h && o.y < py + t.h }) { spot = px to py; break@search }
    }
    tables[idx] = t.copy(zone = zone.value, x = spot.first, y = spot.second)
    dirty.value = true
    select(tables, selectedId, fName, fSeats, fZone, id)
}

/** Takes table [id] off the scene (it stays in the unplaced list). */
internal fun unplace(
    tables: SnapshotStateList<HMTable>, selectedId: MutableState<Int?>, fName: MutableState<String>, fSeats: MutableState<String>,
    fZone: MutableState<String>, dirty: MutableState<Boolean>, id: Int,
) {
    val idx = tables.indexOfFirst { it.id == id }
    if (idx < 0) return
    tables[idx] = tables[idx].copy(x = null, y = null)
    dirty.value = true
    select(tables, selectedId, fName, fSeats, fZone, null)
}

internal fun setShape(tables: SnapshotStateList<HMTable>, dirty: MutableState<Boolean>, id: Int, shape: String) {
    val idx = tables.indexOfFirst { it.id == id }
    if (idx < 0 || tables[idx].shape == shape) return
    tables[idx] = tables[idx].copy(shape = shape, h = if (shape == "round") tables[idx].w else tables[idx].h)
    dirty.value = true
}

/** Saves the selected table's name, seats and zone. */
internal fun apply(
    scope: CoroutineScope, fName: MutableState<String>, fSeats: MutableState<String>, fZone: MutableState<String>,
    applying: MutableState<Boolean>, tables: SnapshotStateList<HMTable>, dirty: MutableState<Boolean>, zone: MutableState<String>,
    selectedId: MutableState<Int?>, selected: HMTable,
) {
    val name = fName.value.trim()
    if (name.isEmpty()) { Toast.show(wt("hallmap_table_name")); return }
    val seats = fSeats.value.toIntOrNull() ?: 0
    applying.value = true
    scope.launch {
        val r = Api.post("panel/table-update", mapOf("id" to selected.id, "name" to name, "seats" to seats, "zone" to fZone.value))
        applying.value = false
        when (r) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> {
                val idx = tables.indexOfFirst { it.id == selected.id }
                if (idx >= 0) tables[idx] = tables[idx].copy(name = name, seats = seats, zone = fZone.value)
                if (fZone.value != zone.value) { zone.value = fZone.value; selectedId.value = selected.id }
            }
        }
    }
}

/** Creates a table in the shown zone and places it. */
internal fun addTable(
    bid: Int, scope: CoroutineScope, tables: SnapshotStateList<HMTable>, zone: MutableState<String>, dirty: MutableState<Boolean>,
    selectedId: MutableState<Int?>, fName: MutableState<String>, fSeats: MutableState<String>, fZone: MutableState<String>,
) {
    val name = (tables.size + 1).let { n -> generateSequence(n) { it + 1 }.map { "$it" }.first { s -> tables.none { it.name == s } } }
    scope.launch {
        when (val r = Api.post("panel/table-create", mapOf("branch_id" to bid, "name" to name, "seats" to 4, "zone" to zone.value))) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> {
                tables += HMTable.from(obj(r.result)).copy(zone = zone.value, x = null, y = null)
                place(tables, zone, dirty, selectedId, fName, fSeats, fZone, HMTable.from(obj(r.result)).id)
            }
        }
    }
}

/** Saves where every table stands and its size and shape. */
internal fun saveLayout(bid: Int, tables: List<HMTable>, scope: CoroutineScope, saving: MutableState<Boolean>, dirty: MutableState<Boolean>) {
    if (saving.value) return
    val layout = tables.map { mapOf("id" to it.id, "zone" to it.zone, "x" to it.x, "y" to it.y, "w" to it.w, "h" to it.h, "shape" to it.shape) }
    saving.value = true
    scope.launch {
        val r = Api.post("panel/table-layout-save", mapOf("branch_id" to bid, "layout" to Gson().toJson(layout)))
        saving.value = false
        when (r) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> { dirty.value = false; Toast.show(wt("oa_saved")) }
        }
    }
}

internal fun savePinTapped(pin: MutableState<String>, bid: Int, scope: CoroutineScope, pinBusy: MutableState<Boolean>, pinSet: MutableState<Boolean?>) {
    if (pin.value.length < 4) { Toast.show(wt("techpin_placeholder")); return }
    savePin(bid, scope, pinBusy, pin, pinSet, pin.value)
}

/** Sets the branch's tech PIN, or clears it with an empty [value]. */
internal fun savePin(bid: Int, scope: CoroutineScope, pinBusy: MutableState<Boolean>, pin: MutableState<String>, pinSet: MutableState<Boolean?>, value: String) {
    pinBusy.value = true
    scope.launch {
        val r = Api.post("panel/tech-pin-save", mapOf("branch_id" to bid, "pin" to value))
        pinBusy.value = false
        when (r) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> { pinSet.value = value.isNotEmpty(); pin.value = ""; Toast.show(wt("oa_saved")) }
        }
    }
}

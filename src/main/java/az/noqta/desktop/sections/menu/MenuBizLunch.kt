/*
 * Provides two business lunch editors: a card that edits the lunch section name in three
 * languages, and a sheet that edits one lunch. The card passes its state holders to a coroutine
 * block started from a remembered save handler. The sheet keeps every field in Compose state.
 * Courses live either in one shared list or in a map of per-weekday lists, chosen by `mode`.
 * `mutate`, `pickDay`, `setMode` and `toggleDay` keep that split consistent. `save` then flattens
 * it into a form posted to "panel/bizlunch-save".
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.h
import kotlinx.coroutines.launch
// Card for editing the business lunch section name in three languages.
@Composable
internal fun LunchSectionName(bid: Int, initial: Triple<String, String, String>) {
    val scope = rememberCoroutineScope()
    // The holders are kept next to the delegated vars because the launched block is given the
    // holders themselves, not the strings they hold at click time.
    val azState = remember { mutableStateOf(initial.first) }
    var az by azState
    val ruState = remember { mutableStateOf(initial.second) }
    var ru by ruState
    val enState = remember { mutableStateOf(initial.third) }
    var en by enState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    DCard(Modifier.fillMaxWidth(), title = wt("bl_label_title")) {
        MText(wt("bl_label_hint"), color = NQ.gray, size = 12.5f, maxLines = 3)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            // Each name is capped at 40 characters; longer input, pasted text included, is cut
            // rather than rejected.
            DField("AZ", az, { az = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Biznes-lanç")
            DField("RU", ru, { ru = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Бизнес-ланч")
            DField("EN", en, { en = it.take(40) }, modifier = Modifier.weight(1f), placeholder = "Business lunch")
            // Keyed on scope and bid only, so typing does not rebuild the handler. It needs no
            // rebuild, since it captures holders rather than values. Setting busy before launching
            // disables the button and shows its busy state at once.
            val onSave: () -> Unit = remember(scope, bid) {
                {
                    busy = true
                    scope.launch(block = MenuBizLunchLunchSectionNameClosure1x1x4x1x1(bid, azState, ruState, enState, busyState))
                }
            }
            DButton(wt("bl_label_save"), icon = Icons.Outlined.Save, kind = BtnKind.Primary, enabled = !busy, busy = busy, onClick = onSave)
        }
    }
}

// Editor sheet for a business lunch: titles, price, time window, mode, days and courses.
@Composable
internal fun LunchSheet(
    lunch: Lunch?,
    branchId: Int,
    menu: List<MItem>,
    onCancel: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A new lunch starts with stock titles and an empty price; the price is kept as text for the
    // field.
    var az by remember { mutableStateOf(lunch?.az ?: "Biznes-lanç") }
    var en by remember { mutableStateOf(lunch?.en ?: "Business lunch") }
    var ru by remember { mutableStateOf(lunch?.ru ?: "Бизнес-ланч") }
    var price by remember { mutableStateOf(lunch?.let { mq(it.price) } ?: "") }
    // The mode holder is kept because the dish-chip closure receives it directly.
    val modeState = remember { mutableStateOf(lunch?.mode ?: "choice") }
    var mode by modeState
    // A new lunch starts on days 1 through 5.
    var days by remember { mutableStateOf(lunch?.days ?: listOf(1, 2, 3, 4, 5)) }
    var from by remember { mutableStateOf(lunch?.from ?: "12:00") }
    var to by remember { mutableStateOf(lunch?.to ?: "16:00") }
    var active by remember { mutableStateOf(lunch?.active ?: true) }

    // Courses shared by all days; seeded with the defaults unless the lunch is daily.
    val all = remember {
        mutableStateListOf<Course>().apply {
            // Stored courses under the "all" key are turned into Course objects.
            if (lunch != null) addAll(os(lunch.coursesRaw, "all").map(Course::from))
            // The mode checked here is the initial one: a new lunch gets the defaults, while a
            // stored daily lunch with no "all" courses keeps an empty shared list.
            if (isEmpty() && mode != "daily") addAll(Course.defaults())
        }
    }
    // Courses per weekday, keyed by the day number.
    val daily = remember {
        // Keys "1" to "7" are always present, even for unselected days, and days with nothing
        // stored get empty lists, so lookups for these keys are not null.
        mutableStateMapOf<String, List<Course>>().apply {
            (1..7).forEach { d ->
                put(d.toString(), lunch?.coursesRaw?.let { os(it, (d).toString()) }?.map(Course::from) ?: emptyList())
            }
        }
    }
    // The selected day is a string key matching the map. It starts at the first selected day, or
    // "1" when no day is selected.
    var day by remember { mutableStateOf((days.firstOrNull() ?: 1).toString()) }

    // A daily lunch whose selected day has no courses gets the stock seed.
    LaunchedEffect(Unit) {
        // Runs once, on first composition, so a stored daily lunch opens on a day with something
        // to edit.
        if (mode == "daily" && daily[day].isNullOrEmpty()) daily[day] = Course.defaults()
    }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition. In daily mode it is the map's current list for the day,
    // which is read-only here, so changes must go through mutate.
    val current: List<Course> = if (mode == "daily") daily[day] ?: emptyList() else all

    // One content editor for both modes: in daily mode it edits the selected weekday's courses.
    fun mutate(f: (MutableList<Course>) -> Unit) {
        if (mode == "daily") {
            // The list is copied, changed and stored back, so the state map receives a new value
            // for the day.
            val list = (daily[day] ?: emptyList()).toMutableList(); f(list); daily[day] = list
        } else f(all)
    }
    fun pickDay(key: String) {
        day = key
        // Opening a day with no courses seeds the stock courses, so the editor always has something
        // to fill.
        if (daily[key].isNullOrEmpty()) daily[key] = Course.defaults()
    }
    fun setMode(m: String) {
        // Leaving daily mode with an empty shared list seeds it. Courses already in the shared
        // list are kept.
        if (mode == "daily" && m != "daily" && all.isEmpty()) all.addAll(Course.defaults())
        // Entering daily mode seeds the selected day if it has no courses yet.
        if (m == "daily" && daily[day].isNullOrEmpty()) daily[day] = Course.defaults()
        mode = m
        // Fixed mode keeps one dish per course.
        if (m == "fixed") all.forEach { it.items = it.items.take(1) }
    }
    fun toggleDay(d: Int) {
        // Example: days [1,2,3] toggling 2 gives [1,3]; toggling 5 then gives [1,3,5], kept sorted
        // for the saved list.
        days = if (d in days) days - d else (days + d).sorted()
        // If the day being edited was just deselected, editing moves to the first remaining day,
        // or "1" when none remain; pickDay seeds it if it is empty.
        if (mode == "daily" && (day.toIntOrNull() ?: 0) !in days) pickDay(days.firstOrNull()?.toString() ?: "1")
    }
    fun save() {
        error = null
        val coursesOut = LinkedHashMap<String, List<Map<String, Any>>>()
        if (mode == "daily") {
            // Only selected days with at least one course are sent. Courses of deselected days
            // stay in the map but are left out.
            for (d in days) {
                val pd = daily[d.toString()] ?: emptyList()
                if (pd.isNotEmpty()) coursesOut[d.toString()] = pd.map { it.out() }
            }
        } else {
            coursesOut["all"] = all.map { it.out() }
        }
        // Days go out as text such as "1,3,5", and active as "1" or "0". The course map is encoded
        // with mJson and the price passed through mDot.
        val form = mutableMapOf<String, Any?>(
            "branch_id" to branchId,
            "title_az" to az, "title_en" to en, "title_ru" to ru,
            "price" to mDot(price), "mode" to mode,
            "days" to days.joinToString(","),
            "time_from" to from, "time_to" to to,
            "active" to (if (active) "1" else "0"),
            "courses" to mJson(coursesOut),
        )
        // The id is sent only when editing an existing lunch; a new one has no id in the form.
        if (lunch != null) form["id"] = lunch.id
        busy = true
        scope.launch {
            val r = Api.post("panel/bizlunch-save", form)
            // Busy is cleared before the result is handled. On success a toast is shown and
            // onSaved is called. On failure the message appears in the sheet, which stays open.
            busy = false
            when (r) {
                is ApiResult.Ok -> { Toast.show(wt("bl_saved")); onSaved() }
                is ApiResult.Err -> error = r.message
            }
        }
    }

    DSheet(
        title = if (lunch == null) wt("bl_add") else lunch.title,
        onCancel = onCancel,
        onSave = ::save,
        saveLabel = wt("bl_save"),
        width = 880.dp,
        busy = busy,
        error = error,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("bl_title") + " (AZ)", az, { az = it }, Modifier.weight(1f))
            DField(wt("bl_title") + " (EN)", en, { en = it }, Modifier.weight(1f))
            DField(wt("bl_title") + " (RU)", ru, { ru = it }, Modifier.weight(1f))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("bl_price"), price, { price = it }, Modifier.width(160.dp))
            MTimeField(wt("bl_time_from"), from, onChange = { from = it })
            MTimeField(wt("bl_time_to"), to, onChange = { to = it })
            Box(Modifier.width(220.dp).height(h), contentAlignment = Alignment.CenterStart) {
                DSwitch(label = wt("bl_active"), checked = active, onCheckedChange = { active = it })
            }
        }

        MLabel(wt("bl_mode"))
        MSegmented(
            options = listOf("choice", "fixed", "daily").map { it to wt("bl_mode_" + it) },
            value = mode,
            modifier = Modifier.width(560.dp),
            onChange = { setMode(it) },
        )
        // The hint key follows the mode, for example "bl_mode_hint_fixed".
        MHint(wt("bl_mode_hint_" + mode))

        MLabel(wt("bl_days"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            (1..7).forEach { d ->
                MChip(
                    text = wt("bl_d" + d),
                    active = d in days,
                    onClick = { toggleDay(d) },
                )
            }
        }

        HorizontalDivider(color = NQ.border)

        if (mode == "daily") {
            // Picks the day whose courses are being edited; a check marks days that have courses.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only selected days get a button here, so courses can only be edited for days
                // that will be saved.
                days.forEach { d ->
                    val key = d.toString()
                    val has = !daily[key].isNullOrEmpty()
                    DButton(
                        label = wt("bl_d" + d),
                        icon = if (has) Icons.Outlined.Check else null,
                        kind = if (key == day) BtnKind.Teal else BtnKind.Secondary,
                        onClick = { pickDay(key) },
                    )
                }
            }
        }

        // Course fields are written in place by the inputs below, while adding and removing
        // courses goes through mutate.
        for (c in current) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(NQ.grayLight)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    DInput(c.az, { c.az = it }, placeholder = wt("bl_course_name") + " (AZ)", modifier = Modifier.weight(1f))
                    DInput(c.en, { c.en = it }, placeholder = wt("bl_course_name") + " (EN)", modifier = Modifier.weight(1f))
                    DInput(c.ru, { c.ru = it }, placeholder = wt("bl_course_name") + " (RU)", modifier = Modifier.weight(1f))
                    DButton(wt("bl_course_remove"), Icons.Outlined.Delete, kind = BtnKind.Danger,
                        onClick = { mutate { x -> x.remove(c) } })
                }
                // A fixed lunch picks one dish per course, the other modes several.
                MHint(if (mode == "fixed") wt("bl_pick_one") else wt("bl_pick_many"))
                // The chip content receives the dish list, this course and the mode holder.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = { MenuBizLunchLunchSheetClosure3x7x1x2(menu, c, modeState)(this) },
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Appends an empty course to whichever list is being edited: the shared one, or the
            // selected day's.
            DButton(wt("bl_course_add"), Icons.Outlined.Add, onClick = { mutate { it.add(Course()) } })
            if (mode == "daily" && current.isNotEmpty()) {
                DButton(wt("bl_copy_to_days"), Icons.Outlined.ContentCopy, onClick = {
                    days.forEach { d -> if (d.toString() != day) daily[d.toString()] = current.map { it.copy() } }
                })
            }
        }
    }
}

package az.noqta.desktop.sections.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.MSheet
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lunch menu: a single "all days" set for the whole plan OR per-weekday
 *  sets, so one weekday can differ from the rest of the week. */

private data class Course(
    val uid: Long,
    var items: List<CItem>,
) {
    /**
     * A course is valid only when its first item, the base, has a non-blank title and a price
     * above zero. The weekday chips use this to show a day as invalid.
     */
    fun ok(): Boolean = items.isNotEmpty() && items[0].title.isNotBlank() && items[0].price > 0
    fun out(): Map<String, Any?> {
        val f = items[0]
        // An item linked to a menu entry is sent by link_id instead of its title. A typed item is
        // sent by title. Both forms carry the price.
        val base: Any = if (f.linkId != null) mapOf("link_id" to f.linkId!!, "price" to mDot(f.price))
        else mapOf("title" to f.title, "price" to mDot(f.price))
        // Only the second item becomes the side. Any items after it are never sent, and with one
        // item the side is null.
        val side = if (items.size > 1) {
            val s = items[1]
            if (s.linkId != null) mapOf("link_id" to s.linkId!!, "price" to mDot(s.price))
            else mapOf("title" to s.title, "price" to mDot(s.price))
        } else null
        return mapOf("base" to base, "side" to side)
    }
    companion object {
        /**
         * This counter is shared by every sheet in the process, so uids handed out by defaults()
         * and by "add course" never repeat within a run.
         */
        var seq = 2000L
        fun defaults() = listOf(Course(seq++, mutableListOf()), Course(seq++, mutableListOf()))
    }
}

@Composable
private fun LunchSheet(l: Lunch?, branchId: Int, menu: List<MItem>, onCancel: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val azDelegate = remember { mutableStateOf(l?.titleAz.orEmpty()) }; val az by azDelegate
    val enDelegate = remember { mutableStateOf(l?.titleEn.orEmpty()) }; val en by enDelegate
    val ruDelegate = remember { mutableStateOf(l?.titleRu.orEmpty()) }; val ru by ruDelegate
    val priceDelegate = remember { mutableStateOf(l?.price ?: "") }; val price by priceDelegate
    val modeDelegate = remember { mutableStateOf((l?.mode ?: "fixed").ifBlank { "fixed" }) }; var mode by modeDelegate
    val daysDelegate = remember { mutableStateOf(l?.days ?: listOf(1, 2, 3, 4, 5)) }; var days by daysDelegate
    val fromDelegate = remember { mutableStateOf(l?.timeFrom ?: "") }; var from by fromDelegate
    val toDelegate = remember { mutableStateOf(l?.timeTo ?: "") }; var to by toDelegate
    val activeDelegate = remember { mutableStateOf(l?.active ?: true) }; val active by activeDelegate
    val all: SnapshotStateList<Course> = remember { mutableStateListOf() }
    val daily: SnapshotStateMap<String, List<Course>> = remember { mutableStateMapOf() }
    val dayDelegate = remember { mutableStateOf((days.firstOrNull() ?: 1).toString()) }; var day by dayDelegate
    val busyDelegate = remember { mutableStateOf(false) }; var busy by busyDelegate
    val errorDelegate = remember { mutableStateOf<String?>(null) }; var error by errorDelegate

    /** One content editor for both modes — in daily mode it edits the
     *  selected weekday's courses. */
    fun mutate(f: MutableList<Course>.() -> Unit) {
        if (mode == "daily") {
            // The day's list is copied, changed and stored back. Writing a new list into the state
            // map is what triggers recomposition.
            val list = (daily[day] ?: emptyList()).toMutableList(); list.f(); daily[day] = list
        } else all.f()
    }
    fun pickDay(key: String) {
        day = key
        // Opening a day with no courses seeds two empty ones, so the editor always has something
        // to fill.
        if (daily[key].isNullOrEmpty()) daily[key] = Course.defaults()
    }
    fun setMode(m: String) {
        // Leaving daily mode with an empty shared list seeds it with two empty courses. Courses
        // already in the shared list are kept.
        if (mode == "daily" && m != "daily" && all.isEmpty()) all.addAll(Course.defaults())
        if (m == "daily" && daily[day].isNullOrEmpty()) daily[day] = Course.defaults()
        mode = m
        // Fixed mode keeps only each course's base and drops any side item.
        if (m == "fixed") all.forEach { it.items = it.items.take(1) }
    }
    fun toggleDay(d: Int) {
        days = if (d in days) days - d else (days + d).sorted()
        // If the selected weekday was just unchecked, selection moves to the first remaining day.
        // If no days remain, it moves to "1".
        if (mode == "daily" && (day.toIntOrNull() ?: 0) !in days) pickDay(days.firstOrNull()?.toString() ?: "1")
    }

    fun doSave() {
        error = null
        // Keys keep the order of `days`. Toggling keeps `days` sorted, but a loaded list is used
        // in the order it arrived.
        val coursesOut = LinkedHashMap<String, List<Map<String, Any?>>>()
        if (mode == "daily") {
            for (d in days) {
                val pd = daily[d.toString()] ?: emptyList()
                // Only checked days with at least one course are sent. Courses edited for a day
                // that was later unchecked stay in `daily` but are left out of the payload.
                if (pd.isNotEmpty()) coursesOut[d.toString()] = pd.map { it.out() }
            }
        } else {
            coursesOut["all"] = all.map { it.out() }
        }
        val form = mutableMapOf<String, Any?>(
            "branch_id" to branchId,
            "title_az" to az, "title_en" to en, "title_ru" to ru,
            "price" to mDot(price), "mode" to mode,
            "days" to days.joinToString(","),
            "time_from" to from, "time_to" to to,
            "active" to (if (active) "1" else "0"),
            "courses" to mJson(coursesOut),
        )
        // The id is sent only when editing, so a save without it creates a new lunch.
        if (l != null) form["id"] = l.id
        busy = true
        scope.launch {
            val r = Api.post("panel/bizlunch-save", form)
            // busy is cleared before the result is handled, so the save button comes back on both
            // success and error.
            busy = false
            when (r) {
                is ApiResult.Ok -> { Toast.show(wt("bl_saved")); onSaved() }
                is ApiResult.Err -> error = r.message
            }
        }
    }

    MSheet(if (l == null) "new_lunch" else "edit_lunch", width = 920.dp) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            error?.let { M.Err(it) { error = null } }
            FormSection(name = "sec_title") {
                M.Row2 {
                    M.TI(stateOut = azDelegate, label = "label_az")
                    M.TI(stateOut = enDelegate, label = "label_en")
                }
                M.TI(stateOut = ruDelegate, label = "label_ru")
                M.Row2 {
                    M.TI(stateOut = priceDelegate, label = "price", keyboardTypeDelegate = KeyboardType.Decimal)
                    M.SW(stateOut = activeDelegate, labelValue = wt("active"))
                }
            }
            FormSection(name = "sec_days") {
                Seg(
                    (listOf("fixed" to wt("bl_mode_fixed")) + (if (lic.per_day == true) listOf("daily" to wt("bl_mode_daily")) else emptyList()))
                        .let { opts -> if (mode == "daily" && opts.none { it.first == "daily" }) opts + ("daily" to wt("bl_mode_daily")) else opts },
                    mode, { setMode(it) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (d in 1..7) {
                        FilterChip(
                            selected = d in days,
                            onClick = { toggleDay(d) },
                            label = { Text(dayName(d)) },
                            shape = RoundedCornerShape(7.dp),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                M.Row2 {
                    M.SEL(v = from, onPick = { from = it }, label = "time_from", opts = LUNCH_TIMES.map { it to it }, allLabel = "—")
                    M.SEL(v = to, onPick = { to = it }, label = "time_to", opts = LUNCH_TIMES.map { it to it }, allLabel = "—")
                }
            }
            if (mode == "daily") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (d in days.sorted()) {
                            val key = d.toString()
                            val items = daily[key]
                            val has = !items.isNullOrEmpty()
                            // A day with courses where any course fails ok() is shown red. A day
                            // whose courses all pass is green, and a day with none has no fill.
                            val invalid = has && !items!!.all { it.ok() }
                            FilterChip(
                                selected = day == key,
                                onClick = { pickDay(key) },
                                label = { Text(dayName(d)) },
                                shape = RoundedCornerShape(7.dp),
                                colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(
                                    containerColor = if (invalid) IosColors.Red2 else if (has) IosColors.Green2 else Color.Unspecified,
                                ),
                            )
                        }
                    }
                    err(wt("bl_err_save_all"))
                }
            }
            FormSection(name = if (mode == "daily") "bl_sec_day_courses" else "bl_sec_courses") {
                val list = if (mode == "daily") (daily[day] ?: emptyList()) else all
                for (c in list) {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .border(BorderStroke(1.dp, Color.Black.copy(alpha = .1f)), RoundedCornerShape(8.dp))
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        M.Row2 {
                            Text(wt("course_base"), color = IosColors.Blue)
                            Text(wt("lunch_side"), color = IosColors.Gray5, autoSize = TextAutoSize.StepBased(11.sp, 16.sp, 1.sp))
                            Spacer(Modifier.weight(1f))
                            M.Btn(wt("delete"), danger = true, small = true) { mutate { remove(c) } }
                        }
                        // Fixed mode renders only the base row. Daily mode renders base and side.
                        for (i in (if (mode == "fixed") listOf(0) else listOf(0, 1))) {
                            // Courses from defaults() start with no items, so they render no item
                            // rows until items exist.
                            if (i >= c.items.size) continue
                            val it = c.items[i]
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(if (i == 0) "🍽" else "➕", color = IosColors.Gray5, autoSize = TextAutoSize.StepBased(11.sp, 16.sp, 1.sp))
                                ItemField(it.title, if (i == 0) wt("lunch_ph_base") else wt("lunch_ph_side"),
                                    onTitle = { v -> mutate { this[indexOf(c)] = c.copy(items = c.items.toMutableList().also { l2 -> l2[i] = l2[i].copy(title = v, linkId = null) }) } },
                                    onPick = { m -> mutate {
                                        // The course is found by equality with the captured copy
                                        // `c`. Every edit stores a new copy, so each handler works
                                        // on the copy from the last composition.
                                        val idx = indexOf(c)
                                        // Picking a menu entry replaces the whole item with that
                                        // entry's title, price and id.
                                        this[idx] = c.copy(items = c.items.toMutableList().also { l2 -> l2[i] = CItem(m.title, m.price, m.id) })
                                    } },
                                    modifier = Modifier.weight(1f), fetch = suspend { az.noqta.desktop.sections.customers.MRepo.menuAll() })
                                OutlinedTextField(mDot(it.price), { v ->
                                    mutate { val idx = indexOf(c); this[idx] = c.copy(items = c.items.toMutableList().also { l2 -> l2[i] = l2[i].copy(price = mSafeNum(v)) }) }
                                }, Modifier.width(80.dp), singleLine = true, colors = M.F, keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Decimal))
                                if (mode == "fixed") {
                                    // Adding a side appends an empty CItem after the base.
                                    if (i == 0) Btn(wt("add_side")) { mutate { val idx = indexOf(c); this[idx] = c.copy(items = c.items + CItem()) } }
                                    else M.Btn("✕", danger = true, small = true) { mutate { val idx = indexOf(c); this[idx] = c.copy(items = c.items.filterIndexed { x, _ -> x != 1 }) } }
                                }
                            }
                        }
                    }
                }
                // Uses the shared counter so the new course's uid differs from every other course.
                if (mode == "daily") Btn(wt("add_course")) { mutate { add(Course(Course.seq++, mutableListOf())) } }
            }
            FormSection(name = null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    M.Btn(wt("cancel"), onClick = onCancel)
                    Spacer(Modifier.weight(1f))
                    // The button stays disabled while a request is running, so repeated clicks
                    // cannot post the form twice.
                    M.Btn(if (busy) wt("saving") else wt("save"), primary = true, enabled = !busy) { doSave() }
                    if (busy) M.Spin()
                }
            }
        }
    }
}

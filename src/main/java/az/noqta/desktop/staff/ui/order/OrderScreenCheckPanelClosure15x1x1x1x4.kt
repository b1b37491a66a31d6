/*
 * Renders one modifier-cart row: the index selects a pick, the menu map supplies its title, and
 * the pick's suffix, price and quantity feed a NewLine whose callbacks are bound to that index.
 * With line courses on, a course chip is added. Tapping it stores a NewLineCourse in shared state,
 * and that object's callback sends the chosen course to onModCourse for this index.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import az.noqta.desktop.ui.kit.ComposableBridge2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.MenuItemDto

// Row content for one modifier-cart line in the check panel.
internal class OrderScreenCheckPanelClosure15x1x1x1x4(
    private val modCart: List<ModPick>,
    private val byId: Map<String, MenuItemDto>,
    private val onModQty: (Int, Int) -> Unit,
    private val shop: Boolean,
    private val onSetModQty: (Int, Int) -> Unit,
    private val qtyMax: Int,
    private val lineCourses: Boolean,
    private val autoCourse: (String?, Int?) -> Int,
    private val onModCourse: (Int, Int?) -> Unit,
    private val newLinePickState: MutableState<NewLineCourse?>,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        idx: Int
    ) {
        // idx must lie within modCart, or the lookup throws.
        val pick = this.modCart[idx]
        val m = this.byId[pick.menuId]
        // A menu id missing from byId falls back to the raw menu id as the title.
        val title = m?.displayTitle() ?: pick.menuId
        // A blank suffix shows as a dash, so the subtitle is the dash or suffix, a middle dot,
        // then the formatted price.
        val sub = pick.suffix.ifBlank { "—" } + " · " + formatAzn(pick.price)
        val qty = pick.qty
        // Keyed on the handler and index, so these lambdas are rebuilt only when either changes.
        val onMinus = remember(this.onModQty, idx) { { this.onModQty(idx, -1) } }
        val onPlus = remember(this.onModQty, idx) { { this.onModQty(idx, 1) } }
        // Direct quantity entry only for plain shop lines (no weight, no note).
        val onSetQty = if (this.shop && pick.grams == 0 && pick.note.isEmpty()) remember(this.onSetModQty, idx) {
            { p1: Int -> this.onSetModQty(idx, p1) }
        } else null
        val qtyMax = this.qtyMax
        val teams: (@Composable () -> Unit)? = if (this.lineCourses) {
            {
                val course = pick.course
                // The automatic course comes from the menu id and the line's current course.
                val auto = this.autoCourse(pick.menuId, pick.course)
                // The chip does not change the course itself; the stored callback later calls
                // onModCourse with this idx.
                val onPick = remember(title, pick, this.onModCourse, idx) { { this.newLinePickState.value = NewLineCourse(title, pick.course) {
                    val p1 = it
                    this.onModCourse(idx, p1) } } }
                NewLineCourseChip(course, auto, onPick)
            }
        } else null
        NewLine(
            title = title,
            sub = sub,
            qty = qty,
            onMinus = onMinus,
            onPlus = onPlus,
            onSetQty = onSetQty,
            qtyMax = qtyMax,
            lineTeams = teams,
        )
    }
}

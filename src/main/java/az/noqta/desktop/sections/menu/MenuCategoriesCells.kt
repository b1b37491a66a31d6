package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DEmpty
import az.noqta.desktop.ui.kit.NQ

// The cells of one category row, in column order, and the card shown when there are none.

@Composable
internal fun emptyCategoriesContent() = DEmpty(Icons.Outlined.Category, wt("category_empty"), wt("category_lead"))

/** A name cell; subcategories are set in by a mark. */
internal open class CatTextCell(private val text: () -> String, private val muted: Boolean = false) : @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(p1: BoxScope) = MText(text(), if (muted) NQ.gray else NQ.text, maxLines = 1)
}

internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x1(c: Cat) : CatTextCell({ (if (c.isSub) "↳ " else "") + c.az })
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x2(c: Cat) : CatTextCell({ c.en })
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x3(c: Cat) : CatTextCell({ c.ru })
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x4(c: Cat) : CatTextCell({ if (c.vat.isEmpty()) "" else MInfo.vatLabel(c.vat) }, true)
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x5(c: Cat) : CatTextCell({ c.marginMin?.let { "${mq(it)}%" } ?: "" }, true)
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x6(c: Cat) : CatTextCell({ courseText(c.course) }, true)
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x7(c: Cat) : CatTextCell({ c.cookMin?.toString() ?: "" }, true)

/** Row actions: edit opens the sheet, delete asks first. */
internal class MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x8(
    private val c: Cat, private val editing: MutableState<Cat?>, private val askDelete: MutableState<Cat?>,
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(p1: BoxScope) = Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MIconBox(Icons.Outlined.Edit, NQ.tealDark) { editing.value = c }
        MIconBox(Icons.Outlined.Close, NQ.red) { askDelete.value = c }
    }
}

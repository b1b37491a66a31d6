/*
 * Holds the data types and fixed table settings for stock counts. ScCount is one count's summary,
 * ScList is the state of the list of counts with its warehouses, and ScLines is the state of one
 * count's lines with its search text and filters. The column list, its alias, the colour and the
 * emphasis are file-private constants.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * totalSys, totalPhys, short and surplus are quantities; counted and count drive the "counted n of
 * m" progress text.
 */
data class ScCount(
    val id: Long,
    val warehouse: String,
    val status: String,
    val blind: Int,
    val created: String,
    val completed: String,
    val byCreated: String,
    val totalSys: Double,
    val totalPhys: Double,
    val short: Double,
    val surplus: Double,
    val note: String,
    val count: Int,
    val counted: Int,
)

/**
 * A fresh ScList starts in the loading state with no counts or warehouses. So loading is already
 * true before the first result arrives.
 */
data class ScList(
    val loading: Boolean = true,
    val counts: List<ScCount> = emptyList(),
    val warehouses: List<ScWh> = emptyList(),
)

/**
 * Lines start in the loading state with no search text and empty filters.
 */
data class ScLines(
    val lines: List<ScLine> = emptyList(),
    val loading: Boolean = true,
    val rateCol: String = "",
    val search: String = "",
    val filterPd: String = "",
    val filterAdj: String = "",
)

/**
 * Fallback label and colour for a count that has not started; the label is empty.
 */
private val scStatusNotStarted: Pair<String, Color> = "" to NQ.text2

/**
 * Each column pairs a data key with its header text. Only short and surplus set type to "numeric",
 * and the rest keep GTableCol's default.
 */
private val scCountCols: List<GTableCol> = listOf(
    GTableCol("enumerated", "No"),
    GTableCol("pd_barcode", "Barcode"),
    GTableCol("stc_name", "Warehouse"),
    GTableCol("sys_stock", "System stock (pcs)"),
    GTableCol("phys_stock", "Physical stock (pcs)"),
    GTableCol("short", "Short", type = "numeric"),
    GTableCol("surplus", "Surplus", type = "numeric"),
)

/**
 * scCol refers to the same list, not to a copy.
 */
private val scCol = scCountCols

private val zebra: Color = Color(0xFFF7F8F9)

private val scCEmphasis = GEmphasis(left = "pd_name")


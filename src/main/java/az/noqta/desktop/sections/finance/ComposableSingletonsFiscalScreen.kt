/*
 * Holds one composable cell renderer for the fiscal log table. Given a row as a Gson JsonObject
 * and a column index, it draws a status icon, an operation label, a date, a document number, an
 * actor or an amount.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

object ComposableSingletonsFiscalScreen {
  // Renders the cell of column c for one fiscal log row.
  internal val lambda942004464: @Composable (JsonObject, Int) -> Unit =
      @Composable { row: JsonObject, c: Int ->
    val st = row.s("status")
    // Columns 0 to 4 map to fixed fields, and any other index shows the total.
    when (c) {
      0 -> {
        // Any status other than ok, uncertain or running gets the red cancel icon.
        val (ic, col) = when (st) {
          "ok" -> Icons.Outlined.CheckCircle to NQ.green
          "uncertain" -> Icons.AutoMirrored.Outlined.HelpOutline to NQ.amberText
          "running" -> Icons.Outlined.Schedule to NQ.blue
          else -> Icons.Outlined.Cancel to NQ.red
        }
        Icon(
          imageVector = ic,
          contentDescription = st,
          modifier = Modifier.size(18.dp),
          tint = col,
        )
      }
      1 -> {
        val op = row.sn("op") ?: row.s("kind")
        val kind = kindLabel(op)
        // The order number is added only when order_id is non-zero, so 42 gives "label #42". The
        // message tooltip appears only on rows that are not ok.
        FinText("$kind${if (row.i("order_id") != 0) " #${row.i("order_id")}" else ""}",
              bold = true, tooltip = if (st != "ok") row.sn("message") else null)
      }
      2 -> FinText(DDate.show(row.s("created"), true), color =
          NQ.text2)
      3 -> FinText(row.sn("doc_number") ?: "—", color = NQ.text2)
      4 -> FinText(row.sn("actor") ?: "—", color = NQ.gray)
      else -> FinNum(if (row.i("total_qep") > 0) {
              finMoney(row.i("total_qep") / 100.0)
            } else {
              "—"
            }, bold = true)
    }
  }
}

/*
 * Lays out a grid of QR cards, one per table object held in the shared tables state. The column
 * count comes from the width the enclosing constraints scope offers, and the list is split into
 * rows of that size. Each card shows a QR code for a link built from the site URL and the table's
 * id, the table name, and buttons to save that same code as PNG or PDF. Reading tables.value
 * during composition lets the grid recompose when that state changes.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

internal class SubdomainSubdomainScreenClosure3x2x1x3x1(
    private val tables: MutableState<List<JsonObject>>,
    private val site: SetSite,
) : ComposableBridge1(), @Composable (BoxWithConstraintsScope) -> Unit {
  /**
   * Worked example: at maxWidth 400.dp, (400 + 12) / 202 = 2.04, giving 2 columns; under 190.dp
   * the quotient is 0 and maxOf keeps one column.
   */
  @Composable
  override fun invoke(scope: BoxWithConstraintsScope) {
    // number of cards that fit in one row, counting the 12.dp gaps
    val cols = maxOf(1, ((scope.maxWidth + 12.dp) / 202.dp).toInt())

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // chunked leaves the final row shorter when the count doesn't divide evenly; an empty list
      // draws no rows.
      tables.value.chunked(cols).forEach { row ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          row.forEach { t ->
            val tableUrl = "${site.url}/?table=${i(t, "id")}"
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, NQ.Border, RoundedCornerShape(12.dp))
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              SetQRView(tableUrl, 130.dp)
              Text(
                  text = s(t, "name"),
                  style = inter(13.sp, FontWeight.SemiBold, NQ.Black),
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
              )
              SetQRSaveButton(tableUrl, "${site.name}-table-${i(t, "id")}-qr.png")
              SetQRSavePdfButton(tableUrl, "${site.name}-table-${i(t, "id")}-qr.pdf")
            }
          }
          // Weighted spacers fill the empty slots of a short last row so its cards keep the same
          // width as those in full rows.
          repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}

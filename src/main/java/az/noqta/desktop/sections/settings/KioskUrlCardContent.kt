/*
 * Renders the kiosk URL part of a settings card from a shared mutable string state, so any change
 * to that state recomposes this body. When the string is non-empty it shows a row with two parts:
 * on the left, a column holding the selectable URL and its action buttons; on the right, a QR
 * preview of a set size. All actions and the preview read the same state.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h

// Body of the kiosk URL card: shows the URL with copy/open/QR-save actions and a QR preview.
internal class KioskUrlCardContent(
    private val kioskUrl: MutableState<String>,
) {
    /**
     * As an operator, a caller can write content(scope). Reading kioskUrl.value here makes this
     * composable recompose when the URL changes.
     */
    @Composable
    operator fun invoke(
      scope: ColumnScope,
    ) {
      // An empty URL renders nothing at all, not disabled actions.
      if (kioskUrl.value.length > 0) {
         Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Weight 1 gives this column all width left after the 16dp gap and the 120dp QR
            // preview.
            Column(Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
               Box(
                  Modifier.fillMaxWidth().heightIn(min = h)
                     .clip(RoundedCornerShape(8.dp))
                     .background(NQ.grayLight)
                     .padding(horizontal = 10.dp, vertical = 8.dp),
                  contentAlignment = Alignment.CenterStart,
               ) {
                  // Lets the user select the URL text by hand, besides using the copy button.
                  SelectionContainer {
                     Text(kioskUrl.value)
                  }
               }

               Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                  // Click lambdas read kioskUrl.value when clicked, so they use the current URL.
                  DButton(wt("ts_copy"), Icons.Outlined.ContentCopy) {
                     copyText(kioskUrl.value)
                  }
                  DButton(wt("ts_open"), Icons.AutoMirrored.Outlined.OpenInNew) {
                     openUrl(kioskUrl.value)
                  }
                  SetQRSaveButton(kioskUrl.value, "noqta-kiosk-qr.png")
               }
            }

            // Alignment.Top on the row lines this preview up with the top of the URL box.
            SetQRView(kioskUrl.value, 120.dp)
         }
      }

   }
}

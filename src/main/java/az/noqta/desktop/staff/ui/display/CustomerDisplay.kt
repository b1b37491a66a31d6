/*
 * Drives a second, customer-facing window that shows the open order, or a branded welcome screen
 * when there is none. CustomerDisplay holds the on/off flag and the chosen screen, both persisted
 * through Prefs. It also holds Compose state for the order, the payment QR and the venue branding,
 * which other screens push in through its set functions. CustomerDisplayWindow polls the attached
 * displays, picks a non-main target and opens an undecorated, non-focusable window over that
 * screen's bounds. CustomerDisplayContent draws from plain arguments, scales most sizes by one
 * factor taken from the window height, and picks the order layout or the idle layout.
 */
package az.noqta.desktop.staff.ui.display

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight.Companion.Bold
import androidx.compose.ui.text.font.FontWeight.Companion.ExtraBold
import androidx.compose.ui.text.font.FontWeight.Companion.Medium
import androidx.compose.ui.text.font.FontWeight.Companion.SemiBold
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow.Companion.Ellipsis
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.ui.kit.NoqtaTheme
import az.noqta.desktop.ui.kit.inter
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay

/** Persisted prefs + screen discovery for the second (customer-facing) display. */
object CustomerDisplay {
    /**
     * Prefs keys for the two persisted settings; renaming either makes the stored choice fall back
     * to the defaults on the next start.
     */
    private const val K_ON = "cdisp_on"
    private const val K_SCREEN = "cdisp_screen"

    /** Whether the customer display is enabled. */
    var enabled by mutableStateOf(Prefs.bool(K_ON, false))
        private set

    /** Chosen display id, or null = auto (first non-main). */
    var screenId by mutableStateOf(Prefs.str(K_SCREEN))
        private set

    /** Order currently shown on the customer display. */
    var order by mutableStateOf<CdOrder?>(null)

    /** Active on-screen payment QR string, else null. */
    var payQr by mutableStateOf<String?>(null)

    /** Venue branding shown on the display. */
    var venue by mutableStateOf("")
    /**
     * Held as strings and handed over by setLogo and setPhoto; unlike enabled and screenId, these
     * are not persisted.
     */
    var logo by mutableStateOf<String?>(null)
    var photo by mutableStateOf<String?>(null)

    /**
     * Sets the observable state first, so composables reading enabled recompose, and then writes
     * the same value to Prefs for the next start.
     */
    fun setOn(on: Boolean) { enabled = on; Prefs.put(K_ON, on) }
    fun setScreen(id: String) { screenId = id; Prefs.put(K_SCREEN, id) }

    /** What the screens set: the venue's name and art, the open order, the payment QR. */
    @JvmName("showVenue") fun setVenue(name: String) { venue = name }
    @JvmName("showLogo") fun setLogo(path: String?) { logo = path }
    @JvmName("showPhoto") fun setPhoto(path: String?) { photo = path }
    @JvmName("showOrder") fun setOrder(o: CdOrder?) { order = o }
    @JvmName("showPayQr") fun setPayQr(link: String?) { payQr = link }

    /** All attached displays, flagged. Empty when headless/unavailable. */
    fun screens(): List<CdScreen> = runCatching {
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val primary = ge.defaultScreenDevice
        ge.screenDevices.mapIndexed { i, dev ->
            val b = dev.defaultConfiguration.bounds
            CdScreen(dev.iDstring, i + 1, b.x, b.y, b.width, b.height, dev == primary)
        }
    }.getOrElse { emptyList() }

    /** The screen the customer window should target. Chosen if still non-main, else first non-main, else null. */
    fun pick(screens: List<CdScreen>, chosen: String?): CdScreen? {
        val byId = screens.firstOrNull { it.id == chosen && !it.main }
        if (byId != null) return byId
        return screens.firstOrNull { !it.main }
    }
}

private val Ink = Color(0xFF0F172A)
private val Teal = Color(0xFF0F766E)

@Composable
fun CustomerDisplayWindow() {
  // Seeded once from the current displays; afterwards only the polling effect below replaces the
  // list.
  var screens by remember { mutableStateOf(CustomerDisplay.screens()) }
  // Re-poll the screen list so hot-plugged displays are picked up.
  LaunchedEffect(Unit) { while (true) { delay(10_000); screens = CustomerDisplay.screens() } }
  // The polling effect is set up before these early returns, so the screen list keeps refreshing
  // while the display is off or no target exists. Returning here leaves the window out of the
  // composition, which closes it.
  if (!CustomerDisplay.enabled) return
  val target = CustomerDisplay.pick(screens, CustomerDisplay.screenId) ?: return
  // Keying on target makes a different screen start a fresh block, so the window state is
  // remembered again with the new position and size instead of keeping the old ones.
  key(target) {
    val ws = rememberWindowState(
      placement = WindowPlacement.Floating,
      position = WindowPosition(target.x.dp, target.y.dp),
      size = DpSize(target.w.dp, target.h.dp),
    )
    Window(
      onCloseRequest = { CustomerDisplay.setOn(false) },
      state = ws,
      title = "Noqta — ${tr("desk_cdisp_title")}",
      icon = painterResource("icon-staff.png"),
      undecorated = true,
      resizable = false,
      focusable = false,
      alwaysOnTop = false,
    ) {
      // Runs once per window and target. It turns off auto focus and focusability on the AWT
      // window and sets its bounds from the target screen in the screen's own coordinates.
      LaunchedEffect(window, target, CustomerDisplayCustomerDisplayWindowClosure4x1x1(this, target))
      NoqtaTheme { CustomerDisplayLive() }
    }
  }
}

/**
 * Stateless: everything it shows comes from the arguments, so the same layout can be drawn from
 * any source of venue, order and images.
 */
@Composable
fun CustomerDisplayContent(
  venue: String, logo: ImageBitmap?, photo: ImageBitmap?,
  order: CdOrder?, qr: ImageBitmap?,
) {
  BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFFF8FAFC))) {
    // One scale factor for the whole layout, based on a 900-unit-high reference and clamped. A
    // 1080-high window gives 1.2; a 480-high one gives 0.53, which is raised to 0.6.
    val big = (maxHeight.value / 900f).coerceIn(0.6f, 2.2f)
    val screenH = maxHeight.value
    val screenW = maxWidth.value
    // The order layout needs an order that has lines or a QR. A null order, or one with no lines
    // and no QR, falls through to the idle screen.
    if (order != null && (order.lines.isNotEmpty() || qr != null)) {
      Row(Modifier.fillMaxSize()) {
                /* Order column — fills whatever width the QR column
                   doesn't claim. */
                Column(Modifier.weight(1f).fillMaxHeight().padding(40.dp * big)) {
                  // Header row: the logo only when given, then the venue name taking the free
                  // width and cut with an ellipsis, then the order title at the right edge.
                  Row(verticalAlignment = Alignment.CenterVertically) {
                    if (logo != null) {
                      Image(
                        logo, null,
                        Modifier.size(56.dp * big).clip(RoundedCornerShape(12.dp * big))
                          .background(Color.White), contentScale = ContentScale.Fit,
                      )
                      Spacer(Modifier.width(14.dp * big))
                    }
                    Text(venue, Modifier.weight(1f), style = inter(30.sp * big, Bold, Ink),
                      maxLines = 1, overflow = Ellipsis)
                    Text(
                      order.title, style = inter(24.sp * big, SemiBold, Color(0xFF64748B)),
                      maxLines = 1,
                    )
                  }
                  Spacer(Modifier.height(24.dp * big))
                  // Give each line ~56dp (at big=1). Cap rows at what fits the column.
                  Column(Modifier.weight(1f).fillMaxWidth()) {
                    // Rows that fit after about 400 units of header and tally space, never fewer
                    // than 4. At 1080 high, big is 1.2, so (1080 − 480) / 67.2 is 8.9, giving 8
                    // rows.
                    val rows = ((screenH - (400 * big)) / (56 * big)).toInt().coerceAtLeast(4)
                    // When the list overflows, one row is given up for the marker below and the
                    // newest lines are kept. With 10 lines and 8 rows, the last 7 show.
                    val shown = if (order.lines.size > rows) order.lines.takeLast(rows - 1) else order.lines
                    // The marker counts the hidden older lines, so with 10 lines and 7 shown it
                    // reads "… +3".
                    if (shown.size < order.lines.size) {
                      Text("… +${order.lines.size - shown.size}", style = inter(16.sp * big, color = Color(0xFF94A3B8)))
                    }
                    shown.forEach { l ->
                      Row(Modifier.fillMaxWidth().padding(vertical = 9.dp * big), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                          l.title, Modifier.weight(1f), style = inter(27.sp * big, Medium, Ink),
                          maxLines = 1, overflow = Ellipsis,
                        )
                        Text(
                          "× ${l.qty}", Modifier.padding(horizontal = 16.dp * big),
                          style = inter(24.sp * big, SemiBold, Color(0xFF64748B)),
                        )
                        Text(
                          formatAzn(l.sum), Modifier.widthIn(min = 140.dp * big),
                          style = inter(27.sp * big, SemiBold, Ink),
                          textAlign = TextAlign.End,
                        )
                      }
                      HorizontalDivider(color = Color(0xFFE2E8F0))
                    }
                  }
                  // Tally block — discount, service, then the total card.
                  if (order.discount > 0.004) {
                    Kv(tr("desk_cdisp_discount"), "− ${formatAzn(order.discount)}", big, Color(0xFFDC2626))
                  }
                  // The service row needs both a label and an amount above 0.004; a service amount
                  // without a label is not shown.
                  if (order.serviceLabel != null && order.service > 0.004) {
                    Kv(tr("desk_cdisp_service", order.serviceLabel), formatAzn(order.service), big, Color(0xFF475569))
                  }
                  Spacer(Modifier.height(12.dp * big))
                  // The total card sits under the weighted line list, so it stays at the bottom of
                  // the column however many lines are shown.
                  Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp * big))
                      .background(Brush.horizontalGradient(listOf(Teal, Color(0xFF14B8A6))))
                      .padding(horizontal = 28.dp * big, vertical = 18.dp * big),
                    verticalAlignment = Alignment.CenterVertically,
                  ) {
                    Text(tr("desk_cdisp_total"), Modifier.weight(1f), style = inter(36.sp * big, Bold, Color.White))
                    Text(
                      formatAzn(order.total), style = inter(68.sp * big, ExtraBold, Color.White),
                      maxLines = 1,
                    )
                  }
                                }
              if (qr != null) {
                // The QR column's width is the QR side plus padding on both sides. The order
                // column, weighted 1, gets whatever width is left.
                val side = CdLayout.qrSide(screenW, screenH, big)
                val pad = CdLayout.pad(big)
                Column(
                  Modifier.fillMaxHeight().width((side + 2 * pad).dp).background(Color.White)
                    .padding(horizontal = pad.dp, vertical = (pad / 2).dp),
                  horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                  Image(qr, null, Modifier.size(side.dp))
                  Spacer(Modifier.height(14.dp * big))
                  Text(tr("desk_cdisp_scan_pay"), style = inter(CdLayout.scanSp(big).sp, SemiBold, Ink), textAlign = TextAlign.Center)
                  Text(formatAzn(order.total), style = inter(CdLayout.amountSp(big).sp, ExtraBold, Teal), maxLines = 1)
                }
              }
            }
    } else {
      Idle(venue, logo, photo, big)
    }
  }
}

@Composable
private fun Kv(label: String, value: String, big: Float, color: Color) {
  Row(
    Modifier.fillMaxWidth().padding(vertical = 4.dp * big),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, Modifier.weight(1f), style = inter(24.sp * big, Medium, color))
    Text(value, style = inter(26.sp * big, SemiBold, color))
  }
}

@Composable
private fun Idle(venue: String, logo: ImageBitmap?, photo: ImageBitmap?, big: Float) {
  Box(
    Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF0F172A), Color(0xFF134E4A)))),
    contentAlignment = Alignment.Center,
  ) {
    if (photo != null) {
      Image(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      Box(
        Modifier.fillMaxSize().background(
          Brush.verticalGradient(listOf(Color(0x66000000), Color(0x40000000), Color(0x99000000))),
        ),
      )
    }
    Column(verticalArrangement = Arrangement.spacedBy(24.dp * big), horizontalAlignment = Alignment.CenterHorizontally) {
      // Greet with the venue's brand: its logo in a framed card when provided,
      // else the generic Noqta tile.
      val badge = (if (photo != null) 200 else 280) * big
      if (logo != null) {
        Box(
          Modifier.size(badge.dp).clip(RoundedCornerShape((badge * 0.12f).dp)).background(Color.White).padding((badge * 0.09f).dp),
          contentAlignment = Alignment.Center,
        ) { Image(logo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
      } else {
        Image(painterResource("icon-staff.png"), null, Modifier.size(160.dp * big).clip(RoundedCornerShape(36.dp * big)))
      }
      // A blank venue name is left out entirely, so no empty gap appears between the badge and the
      // greeting.
      if (venue.isNotBlank()) {
        Text(
          venue, style = inter(34.sp * big, Bold, Color.White),
          textAlign = TextAlign.Center,
        )
      }
      Text(
        tr("desk_cdisp_welcome"), style = inter(46.sp * big, ExtraBold, Color.White),
        textAlign = TextAlign.Center,
      )
    }
  }
}

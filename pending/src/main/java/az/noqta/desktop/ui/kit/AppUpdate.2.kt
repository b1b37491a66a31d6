package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Banner shown at the top of the window when [AppUpdate] reports a newer release.
 * Offers "update" and "later"; while downloading it shows the progress instead.
 */
@Composable
fun AppUpdateBanner(onExit: () -> Unit) {
    // Keyed on Unit, this effect starts once per entry into the composition and is cancelled with
    // it, which also ends the delay loop.
    LaunchedEffect(Unit) {
        // `-Dqa.update=<version>` forces the banner instead of the periodic check.
        System.getProperty("qa.update")?.takeIf { it.isNotBlank() }?.let {
            AppUpdate.qaForce(it)
            // Returning skips the periodic loop, so a forced banner is never replaced by a real
            // check result.
            return@LaunchedEffect
        }
        // Check now and then again every six hours.
        while (true) {
            AppUpdate.check()
            // 21,600,000 ms is 6 h × 3,600,000 ms.
            delay(21_600_000L)
        }
    }

    // Nothing is drawn until AppUpdate.available is non-null; this read is observed state, so the
    // banner appears once a check fills it.
    val info = AppUpdate.available ?: return
    if (AppUpdate.hidden) return

    val scope = rememberCoroutineScope()
    var askHub by remember { mutableStateOf(false) }
    val p = AppUpdate.progress
    val err = AppUpdate.error

    // Launched in the banner's scope, so leaving the composition cancels the update call.
    fun go() {
        scope.launch { AppUpdate.update(info, onExit) }
    }

    Column(Modifier.fillMaxWidth().background(NQ.TealDark)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (p != null) {
                CircularProgressIndicator(Modifier.size(18.dp), color = NQ.OnAccent, strokeWidth = 2.dp)
            } else {
                Icon(
                    if (err != null) Icons.Outlined.ErrorOutline else Icons.Outlined.Download,
                    null,
                    Modifier.size(20.dp),
                    tint = NQ.OnAccent,
                )
            }
            // Progress is a percentage: 100 or more means the download finished and installation
            // runs, 0 to 99 shows e.g. "42%", and a negative value means the total size is
            // unknown, so an ellipsis is shown instead.
            val text = when {
                p != null && p >= 100 -> tr("desk_upd_installing")
                p != null -> tr("desk_upd_downloading", if (p >= 0) "$p%" else "\u2026")
                else -> err ?: (tr("desk_upd_available", info.version) +
                    (info.size.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: ""))
            }
            Text(
                text,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = inter(14.sp, FontWeight.SemiBold, NQ.OnAccent),
            )
            // The buttons are hidden for the whole download, so update cannot be started twice
            // from this banner.
            if (p == null) {
                BannerButton(tr("desk_upd_update"), true) {
                    // A running hub on Windows must be confirmed before the app exits.
                    if (AppDirs.isWindows && HubHost.isRunning) askHub = true else go()
                }
                // Hiding only sets a flag; the next check may still change available, but the
                // banner stays hidden while the flag holds.
                BannerButton(tr("desk_upd_later"), false) { AppUpdate.hidden = true }
            }
        }
        if (p != null) {
            // A negative progress has no fraction to draw, so the indeterminate bar is used;
            // otherwise 42 becomes a fill of 0.42.
            if (p >= 0) {
                LinearProgressIndicator(
                    progress = { p / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = NQ.Teal,
                    trackColor = NQ.TealDarkHover,
                )
            } else {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth().height(3.dp),
                    color = NQ.Teal,
                    trackColor = NQ.TealDarkHover,
                )
            }
        }
    }

    if (askHub) {
        DConfirm(
            tr("desk_upd_hub_title"),
            tr("desk_upd_hub_text"),
            tr("desk_upd_hub_yes"),
            true,
            { askHub = false },
            {
                // The dialog is closed before the update starts so it is not left open while the
                // app heads for exit.
                askHub = false
                go()
            },
        )
    }
}

@Composable
private fun BannerButton(title: String, solid: Boolean, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and clickable, so the hover colour and the click
    // share the same state.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier
            .height(30.dp)
            .clip(shape)
            .background(
                if (solid) {
                    if (hover) Color(0xFFE8F5F3) else Color.White
                } else {
                    if (hover) Color.White.copy(alpha = 0.15f) else Color.Transparent
                }
            )
            .hoverable(src)
            .clickable(src, null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = if (solid) 14.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            maxLines = 1,
            style = inter(
                if (solid) 13.sp else 12.5.sp,
                if (solid) FontWeight.SemiBold else FontWeight.Medium,
                if (solid) NQ.TealDark else NQ.OnAccent.copy(alpha = 0.9f),
            ),
        )
    }
}

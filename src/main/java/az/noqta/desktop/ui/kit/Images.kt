package az.noqta.desktop.ui.kit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Loads a remote-API image asynchronously, starting from the cached copy if there is one.
 * Returns null until it has loaded (or [path] is null/invalid).
 */
@Composable
fun rememberRemoteImage(path: String?, px: Int = 0, disk: Boolean = true): ImageBitmap? {
    val url = RemoteImages.url(path)
    // Keyed on url and px, so a new path or size drops the old bitmap and starts again from that
    // size's cached copy.
    val bitmap = remember(url, px) { mutableStateOf(if (url != null) RemoteImages.cached(url, px) else null) }
    // The effect restarts on the same keys as the state, so a load finishing for an old url is
    // cancelled, not written over the new one.
    LaunchedEffect(url, px) {
        // Skips the fetch when the cache already filled the state; a null result leaves the
        // placeholder showing.
        if (url != null && bitmap.value == null) bitmap.value = RemoteImages.load(url, px, disk)
    }
    return bitmap.value
}

/**
 * Drop-in for catalog images: shows a placeholder until the real image is
 * fetched async. Loads at [px].
 */
@Composable
fun DRemoteImage(
    path: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    px: Int = 0,
    disk: Boolean = true,
    colorFilter: ColorFilter? = null,
    placeholder: @Composable () -> Unit = { DymPlaceholder() },
) {
    val bitmap = rememberRemoteImage(path, px, disk)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
                colorFilter = colorFilter,
            )
        } else {
            // Shown both while loading and when path is null or invalid, since both give a null
            // bitmap.
            placeholder()
        }
    }
}

package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.tr
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.net.URI
import java.util.Locale

/** Height of a field, picker or button row. */
val H = 40.dp
@get:JvmName("hLower") val h get() = H

/** A money amount as the screens print it: two decimals, no currency. */
fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

/** A money amount with the region's currency sign. */
fun moneyAzn(v: Double): String = "${money(v)} ${DesktopInfo.symbol}"
@JvmName("moneyAznOf") fun Double.moneyAzn(): String = moneyAzn(this)

/** Typed number text ("12,5" or "12.5"), or null when it is not a number. */
fun num(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()
@JvmName("numOf") fun String.num(): Double? = num(this)

/** A number field of a JSON object, or null when absent or not a number. */
fun num(o: JsonObject?, key: String): Double? =
    o?.get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }

/** When set, takes the links [openWeb] opens in place of the system browser (a run without a screen, e.g. tests). */
var webOpener: ((String) -> Unit)? = null

/** Opens a link in the system browser; a path without a scheme is one of the web panel's, on the back end's host. */
fun openWeb(url: String) {
    val u = if ("://" in url) url else Api.BASE + url.trimStart('/')
    webOpener?.let { return it(u) }
    runCatching { Desktop.getDesktop().browse(URI(u)) }
}

/**
 * Loads with [load] again whenever [keys] change and gives back the state and a reload;
 * an [ApiResult.Err] becomes [Loadable.Failed].
 */
@Composable
fun rememberLoad(vararg keys: Any?, load: suspend () -> ApiResult): Pair<Loadable<JsonElement>, () -> Unit> {
    var tick by remember { mutableIntStateOf(0) }
    var state by remember(*keys) { mutableStateOf<Loadable<JsonElement>>(Loadable.Loading) }
    LaunchedEffect(*keys, tick) {
        state = Loadable.Loading
        state = try {
            when (val r = load()) {
                is ApiResult.Err -> Loadable.Failed(r.message)
                is ApiResult.Ok -> Loadable.Loaded(r.result)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Loadable.Failed(e.message ?: tr("error_generic"))
        }
    }
    return state to { tick++ }
}

/**
 * Runs [action] in [scope]; on success shows [okText] and calls [then] with true, on an error
 * (an [ApiResult.Err] or a throw) shows the error and calls [then] with false.
 */
fun runAction(scope: CoroutineScope, okText: String, action: suspend () -> Any?, then: (Boolean) -> Unit = {}) {
    scope.launch {
        val err = try {
            (action() as? ApiResult.Err)?.message
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            e.message ?: tr("error_generic")
        }
        Toast.show(err ?: okText)
        then(err == null)
    }
}

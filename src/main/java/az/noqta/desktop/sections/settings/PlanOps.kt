package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanStore
import java.awt.Desktop
import java.net.URI

/** Injectable plan side effects; defaults wrap the real services. */
class PlanOps(
    val load: suspend () -> ApiResult = { PlanStore.refresh() },
    val release: suspend (Int) -> ApiResult = { id -> Api.post("panel/plan-device-release", mapOf("id" to id)) },
    val open: (String) -> Unit = { url -> runCatching { Desktop.getDesktop().browse(URI(url)) } },
)

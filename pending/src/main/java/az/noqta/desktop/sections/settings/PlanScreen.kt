package az.noqta.desktop.sections.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ

import java.util.Locale

/**
 * Pantalla "Mi plan": carga el plan con ops.load() (PlanStore guarda el
 * resultado) y lo muestra. El botón de reintentar y cualquier cambio vuelven
 * a cargarlo. El error solo se muestra si no hay plan activo.
 */
@Composable
internal fun PlanScreen(ctx: Ctx, ops: PlanOps = PlanOps()) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableStateOf(0) }

    // Keyed on tick: each increment restarts the effect, cancelling any load still running, and
    // loads again.
    LaunchedEffect(tick) {
        loading = true
        // An Ok result leaves error null. An Err message is dropped while PlanStore still holds an
        // active plan, because the body then shows that plan instead.
        error = (ops.load() as? ApiResult.Err)?.message?.takeIf { !PlanStore.info.active }
        loading = false
    }
    val info = PlanStore.info

    DPage(
        title = ctx.title,
        subtitle = wt("plan_lead"),
        right = { DIconButton(Icons.Outlined.Refresh, tr("retry"), NQ.text2,
            onClick = { tick++ }) },
    ) {
        // An active plan is checked before loading, so a retry keeps the current plan on screen
        // instead of swapping it for the spinner.
        when {
            info.active -> PlanBody(info, ops) { tick++ }
            loading     -> DLoading()
            else        -> DError(error ?: tr("error_generic")) { tick++ }
        }
    }
}

@Composable
fun PlanBody(info: PlanInfo, ops: PlanOps, onChanged: () -> Unit) {
    DScroll {
        // 1. Hero del plan — siempre visible.
        CurrentPlanCard(info)
        // 2. Dispositivos — solo si tiene cupo en POS o KDS.
        val pos = info.devPos
        val kds = info.devKds
        // Both counters must be present. The card shows when either POS or KDS has a limit above
        // zero.
        if (pos != null && kds != null && (pos.limit > 0 || kds.limit > 0))
            DevicesCard(pos, kds, ops, onChanged)
        // 3. Otros planes.
        if (info.higherTiers.isNotEmpty()) OtherPlansCard(info, ops)
    }
}

// Separador de miles con espacio: 12450 → "12 450".
fun planNum(n: Int): String = "%,d".format(Locale.US, n).replace(',', ' ')

/*
 * Disposal result for BiznesServices' branch-keyed effect. It passes null to configureAuto
 * whenever the branch changes or the composable leaves the composition.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.DisposableEffectResult
import az.noqta.desktop.staff.fiscal.FiscalCoordinator

/** Kompozisiyadan çıxanda avtomatik fiskal konfiqurasiyasını sıfırlayır. */
class PosFiscalBiznesServicesLambdaLambdaInlinedOnDisposeClosure4x3x1 : DisposableEffectResult {
    override fun dispose() {
        FiscalCoordinator.configureAuto(null)
    }
}

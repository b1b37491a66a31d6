package az.noqta.desktop.staff

import androidx.compose.runtime.DisposableEffectResult

import az.noqta.desktop.staff.fiscal.FiscalCoordinator

// Turns automatic fiscal handling off when the staff home leaves the composition.
class StaffAppStaffHomeLambdaLambdaInlinedOnDisposeClosure21x20x1 : DisposableEffectResult {
    /**
     * Passing null clears the automatic fiscal setup so it does not outlive the staff home screen.
     */
    override fun dispose() {
        FiscalCoordinator.configureAuto(null)
    }
}

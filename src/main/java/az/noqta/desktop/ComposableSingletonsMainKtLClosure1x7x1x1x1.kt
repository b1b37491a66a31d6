/*
 * AWT window listener that, each time the window gains focus, first pokes the fiscal coordinator
 * and then notifies the plan store.
 */
package az.noqta.desktop

import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class ComposableSingletonsMainKtLClosure1x7x1x1x1 internal constructor() : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent?) {
        // pencereye diqqet qayidanda fiskal yoxlamani ve plani yenile
        FiscalCoordinator.pokeAuto()
        PlanStore.onWindowFocus()
    }
}

/*
 * Starts network monitoring and fiscal coordination, then passes the branch id, possibly null, to
 * HubLocator.
 */
package az.noqta.desktop.staff

import az.noqta.desktop.staff.data.NetworkMonitor
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.hub.HubLocator

object StaffServices {
    fun start(branchId: Int?) {
        NetworkMonitor.start()
        FiscalCoordinator.start()
        HubLocator.setBranch(branchId)
    }
}
